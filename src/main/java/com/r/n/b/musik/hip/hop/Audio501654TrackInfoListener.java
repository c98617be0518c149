/*
 * Fills the owner's track info from the item's title and description plus the received artist,
 * album and year. It then closes dialog 3, binds the fields, marks the info as shown, stops the
 * blinking and opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501654TrackInfoListener implements TrackInfoListener {
	final Audio501654 owner;
	final AudioItem item;
	
	Audio501654TrackInfoListener(Audio501654 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio501654.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year so that no values from a previous track
		// remain bound.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio501654.bindTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio501654.stopBlink(owner);
		owner.showDialog(2);
	}
}
