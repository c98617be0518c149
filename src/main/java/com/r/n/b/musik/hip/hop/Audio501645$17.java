/*
 * Handles a track-info callback for one audio item by closing dialog 3, filling the outer
 * activity's track-info fields from the item and the callback result, and then opening dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501645$17 implements DialogCallback {
    final Audio501645 outer;
    final AudioItem item;

    Audio501645$17(Audio501645 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are reset; dialog 2 fills its views from them
        // when it is shown.
        outer.removeDialog(3);
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        // A null result takes the else branch, so artist, album and year are blanked and none
        // keeps text from an item shown earlier.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
