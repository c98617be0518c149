/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast blanked, then replaces dialog 3 with dialog 2.
 */
package com.r.n.b.musik.hip.hop;

/**
 * Shows the Track Info view.
 * 
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	
	final Audio501630 owner;
	
	ShowTrackInfoRunnable(final Audio501630 owner, 
	        final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackData();
        owner.startKeepScreenOnTimer();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		owner.setTrackData();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
