/*
 * Callback that closes dialog 3, fills the outer screen's track-info fields for one track and
 * shows dialog 2. Artist, album and year come from the TrackInfo, or are blank when it is null;
 * the title and description come from the track, and the shoutcast field is cleared.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501644$17 implements DialogCallback {
	final Audio501644 outer;
	final AudioItem track;
	Audio501644$17(final Audio501644 dialogCallback, final AudioItem item) {
		outer = dialogCallback; track = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio501644.clearTrackInfo(outer);
		outer.trackInfoTitle = track.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		Audio501644.prepareTrackInfo(outer);
		outer.showingTrackInfo = true;
		Audio501644.refreshTrackInfoView(outer);
		outer.showDialog(2);
	}
}
