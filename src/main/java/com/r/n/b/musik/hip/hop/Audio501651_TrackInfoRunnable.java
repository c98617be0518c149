/*
 * Does the same fill-and-show as Audio501651_TrackInfoListener, but with no TrackInfo. It removes
 * dialog 3, takes title and description from the item, empties artist, album, year and shoutcast,
 * then prepares and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501651_TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio501651 audio;

    Audio501651_TrackInfoRunnable(Audio501651 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs only after all text fields are set, and before the dialog is prepared.
        audio.evaluateEnergyAndValence();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
