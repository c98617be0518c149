/*
 * Fills the owner's track fields from the given TrackInfo and the AudioItem, then swaps dialog 3
 * for dialog 2. A null TrackInfo blanks artist, album and year instead of keeping earlier values,
 * and the shoutcast field is always cleared.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501650TrackInfoListener implements TrackInfoListener {
	final Audio501650 owner;
	final AudioItem item;

	Audio501650TrackInfoListener(Audio501650 a, AudioItem i) {
		owner = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio501650.access$5300(owner);
		owner.trackTitle = item.title;

		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio501650.access$5100(owner);
		owner.showingTrackInfo = true;

		Audio501650.access$5500(owner);

		owner.showDialog(2);
	}
}
