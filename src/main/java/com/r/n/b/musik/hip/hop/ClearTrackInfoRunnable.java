/*
 * Runnable that opens the track info dialog for an AudioItem without fetched metadata, after
 * removing dialog 3 and stopping the blinking and refresh animation; only the item's title and
 * description are filled in, and the other fields are blank.
 */
package com.r.n.b.musik.hip.hop;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio501639 outer;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio501639 activ, AudioItem item) {
        outer = activ;
        this.item = item;
    }

    @Override
    public final void run() {
        // Show the track info dialog without any fetched metadata.
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.hideRefreshAnimation();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
