/*
 * Shows dialog 2 with only the item's own data; every fetched field is blanked, and the steps
 * match TrackInfoDialogCallback when it gets a null result.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio501660 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio501660 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the item's title and description are shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
