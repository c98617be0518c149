/*
 * Handles track info for one AudioItem: it removes dialog 3, fills the owner's trackInfo fields
 * from the item and the result, then shows dialog 2. A null result blanks artist, album and year.
 * The title and description always come from the item, and the shoutcast field is always cleared.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501648$17 implements Audio_TrackInfoListener {
    final Audio501648 this$0;
    final AudioItem val$a;

    Audio501648$17(final Audio501648 audio501648, final AudioItem item) {
        this$0 = audio501648;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(final Audio_TrackInfo audio_trackInfo) {
        this$0.removeDialog(3);
        Audio501648.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        if (audio_trackInfo != null) {
            this$0.trackInfoArtist = audio_trackInfo.artist;
            this$0.trackInfoAlbum = audio_trackInfo.album;
            this$0.trackInfoYear = audio_trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio501648.access$5100(this$0);
        // showingTrackInfo is set after the fields are filled, before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio501648.access$5500(this$0);
        this$0.showDialog(2);
    }
}
