/*
 * Shows dialog 2 for one AudioItem without looked-up details: after removing dialog 3 and
 * resetting, it takes title and description from the item, sets the other fields empty, and
 * updates the views before showing the dialog.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501655$18 implements Runnable {
    final Audio501655 outer;
    final AudioItem item;

    Audio501655$18(Audio501655 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.refreshTrackInfoLayout();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
