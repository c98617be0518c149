/*
 * Shows dialog 2 for an item without looked-up details. Title and description come from the
 * AudioItem, and artist, album, year and shoutcast are cleared so that values from an earlier
 * track don't carry over.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501650TrackInfoRunnable implements Runnable {
	final Audio501650 owner;
	final AudioItem item;

	Audio501650TrackInfoRunnable(Audio501650 a, AudioItem i) {
		owner = a;
		item = i;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio501650.access$5300(owner);
		Audio501650.access$5500(owner);
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio501650.access$5100(owner);
		owner.showingTrackInfo = true;

		owner.showDialog(2);
		return;
	}

}
