/*
 * Shows the track-info dialog for one item with only its title and description. It closes dialog
 * 3, drops partial lookup state, blanks artist, album, year and shoutcast so earlier values are
 * not left in place, then opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501641$18 implements Runnable {
    final Audio501641 activity;
    final AudioItem item;

    Audio501641$18(Audio501641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.discardPartialTrackInfo();
        this.activity.abortTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.transverseTracklist();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
