/*
 * Handles track info for one item: it closes dialog 3, drops any partial or in-progress track
 * info, fills the activity's track-info fields from the item and the given TrackInfo, marks track
 * info as showing and opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501641$17 implements DialogCallback {
    final Audio501641 activity;
    final AudioItem item;

    Audio501641$17(Audio501641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.discardPartialTrackInfo();
        this.activity.abortTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
        // track are not left in place.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.transverseTracklist();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
