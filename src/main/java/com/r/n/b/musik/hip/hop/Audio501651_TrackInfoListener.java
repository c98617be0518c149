/*
 * TrackInfoCallback that fills the Audio501651 track-info fields for one item and opens dialog 2.
 * Title and description come from the item; artist, album and year come from the TrackInfo, or are
 * empty when it is null; the shoutcast field is always emptied.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501651_TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio501651 audio;

    Audio501651_TrackInfoListener(Audio501651 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.evaluateEnergyAndValence();

        // All fields are set before prepareTrackInfoDialog and showDialog(2) run.
        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();

        audio.showDialog(2);
    }
}
