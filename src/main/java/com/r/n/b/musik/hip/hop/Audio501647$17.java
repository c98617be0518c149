/*
 * Hands a track-info lookup result to its owner: it closes dialog 3, clears the pending lookup,
 * copies the result into the owner's track-info fields, then opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501647$17 implements DialogCallback {

	Audio501647$17(Audio501647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(2);
	}

	private final Audio501647 owner;
	private final AudioItem item;
}
