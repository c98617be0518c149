/*
 * On a track-info answer, closes dialog 3, stops the info task and fills the owner's fields from
 * the item and trackInfo, with empty artist, album and year when trackInfo is null. It then
 * updates the display, marks info as showing, refreshes state and opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoCallback implements DialogCallback {

	final Audio501635 owner;
	final AudioItem item;

	TrackInfoCallback(Audio501635 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
