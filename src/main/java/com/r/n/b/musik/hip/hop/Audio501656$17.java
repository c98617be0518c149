/*
 * Fills Audio501656's track-info fields from a lookup result and swaps dialog 3 for dialog 2; a
 * null TrackInfo gives empty artist, album and year, as in Audio501656$18.
 */
package com.r.n.b.musik.hip.hop;

// Shows the track info dialog with the looked-up details
final class Audio501656$17 implements DialogCallback {
	final Audio501656 outer;
    final AudioItem item;

	Audio501656$17(final Audio501656 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo tier1) {
		outer.removeDialog(3);
		outer.checkTrackInfoDialogProgress();
		outer.cancelTrackInfoDialog();
		outer.trackInfoTitle = item.title;
        if (tier1 != null) {
			outer.trackInfoArtist = tier1.artist;
			outer.trackInfoAlbum = tier1.album;
			outer.trackInfoYear = tier1.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
		// The shoutcast field is cleared in both branches.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackUrls();
		// Set before showDialog so the dialog is built while the flag is already true.
		outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
