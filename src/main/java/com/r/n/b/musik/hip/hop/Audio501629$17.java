/*
 * Receives fetched track details, closes dialog 3, resets the activity's track-info state, sets
 * title, artist, album, year and description, pushes them into the views and opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501629$17 implements TrackInfoListener {
    final Audio501629 activity;
    final AudioItem item;

    Audio501629$17(Audio501629 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank rather than keeping earlier values.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the views show this item and not the previous
        // one.
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
