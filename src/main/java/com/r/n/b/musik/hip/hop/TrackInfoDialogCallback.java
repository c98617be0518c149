/*
 * Fills the owner's track info from the item's title and description plus artist, album and year
 * from a lookup result, then replaces dialog 3 with dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoDialogCallback implements DialogCallback {
	final AudioItem item;

	final Audio501630 owner;

	TrackInfoDialogCallback(final Audio501630 owner, final AudioItem item) {

		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {

		owner.removeDialog(3);
		owner.clearTrackData();
		owner.infoTitle = item.title;
		// A null result still shows the dialog, with the three lookup fields left blank.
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

		owner.setTrackData();
		owner.showingTrackInfo = true;
		owner.startKeepScreenOnTimer();
		owner.showDialog(2);

	}

}
