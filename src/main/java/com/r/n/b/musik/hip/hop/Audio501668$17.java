/*
 * Fills the owner's track-info fields from the loaded info and the item, then swaps dialog 3 for
 * dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501668$17 
implements DialogCallback {

	final Audio501668 owner;
	
	final AudioItem item;
	
	Audio501668$17(Audio501668 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.cancelAutoplayCountdown();
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null; title and
		// description always come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";	
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.retrieveAlbumArtFromCoverArtArchive();
		owner.showingTrackInfo = true;
		owner.releaseProgressLock();
		owner.showDialog(2);						            
	}
	
}
