/*
 * Handles track info for one AudioItem: it removes dialog 3, resets the track-info fields of the
 * outer Audio501655, takes title and description from the item and artist, album and year from the
 * info, then updates the views and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501655$17 implements DialogCallback {
    final Audio501655 outer;
    final AudioItem item;

    Audio501655$17(Audio501655 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoLayout();
        this.outer.showDialog(2);
    }
}
