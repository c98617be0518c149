/*
 * Follows the same steps as Audio501656$17 without any lookup result, so only the item's title and
 * description are filled and every other field is emptied.
 */
package com.r.n.b.musik.hip.hop;

// Shows the track info dialog without looked-up details
final class Audio501656$18 implements Runnable {
	final Audio501656 outer;
    final AudioItem item;

	Audio501656$18(final Audio501656 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.checkTrackInfoDialogProgress();
		outer.cancelTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The URLs are refreshed after all fields are set, as in Audio501656$17.
		outer.refreshTrackUrls();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
