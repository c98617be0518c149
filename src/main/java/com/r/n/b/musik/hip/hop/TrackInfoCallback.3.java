/*
 * Receives a track info lookup result for one AudioItem and shows it in the activity's dialog 2,
 * with title and description from the item and artist, album and year from the result.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio501639 outer;
    final AudioItem item;

    TrackInfoCallback(Audio501639 activ, AudioItem item) {
        outer = activ;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.hideRefreshAnimation();
        outer.showDialog(2);
    }
}
