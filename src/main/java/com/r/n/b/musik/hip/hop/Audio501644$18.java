/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the track's title and description,
 * leaving the other fields blank. Unlike Audio501644$17, it refreshes the view right after
 * clearing, before the fields are set.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501644$18 implements Runnable {
	final Audio501644 outer;
	final AudioItem track;
	Audio501644$18(final Audio501644 audio501644, final AudioItem item) {
		outer = audio501644;
		track = item;
	}
		@Override
		public final void run() {
			outer.removeDialog(3);
			Audio501644.clearTrackInfo(outer);
			Audio501644.refreshTrackInfoView(outer);
			outer.trackInfoTitle = track.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = track.description;
			Audio501644.prepareTrackInfo(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
