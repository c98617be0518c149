/*
 * Fills the owner's track info from the stored item alone: title and description, with artist,
 * album, year and shoutcast blanked. It then closes dialog 3, stops the blinking, binds the fields
 * and opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501654ShowInfoRunnable implements Runnable {
	final Audio501654 owner;
	final AudioItem item;
	
	Audio501654ShowInfoRunnable(Audio501654 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio501654.clearTrackInfo(owner);
		Audio501654.stopBlink(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio501654.bindTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
