/*
 * Closes the loading dialog and shows the track-info dialog for an item that has no fetched
 * details. The title and description come from the item, and every other track-info field is set
 * to empty.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501634$18 implements Runnable {
	Audio501634$18(final Audio501634 adapter, final AudioItem item) {
		super();
		owner = adapter;
		this.item = item;
	}
	final AudioItem item; final Audio501634 owner;
	@Override
	public final void run() {
		// track info loading dialog
		owner.removeDialog(3);
		owner.cleanupTrackInfo();
		owner.updateTrackInfoMenuItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoPrevNextWraps();
		owner.showingTrackInfo = true;
		// track info dialog
		owner.showDialog(2);
	}
}
