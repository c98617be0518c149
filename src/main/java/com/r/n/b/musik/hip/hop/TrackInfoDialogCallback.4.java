/*
 * Fills the owner's track-info fields from a fetched TrackInfo and the item, then removes dialog 3
 * and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoDialogCallback implements DialogCallback {
	final Audio501660 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio501660 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of failing, so the dialog still
		// shows the title and description.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
