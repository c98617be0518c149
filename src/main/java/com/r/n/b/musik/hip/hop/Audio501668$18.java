/*
 * Runnable that shows the track-info dialog for an item without looked-up details, so only title
 * and description come from the item.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501668$18 
implements Runnable {
	
	final Audio501668 owner;
	
	final AudioItem item;
	
	Audio501668$18(Audio501668 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelAutoplayCountdown();
		owner.releaseProgressLock();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so values from an earlier track are not
		// kept.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.retrieveAlbumArtFromCoverArtArchive();
		owner.showingTrackInfo = true;
		owner.showDialog(2);							       
	}
	
}
