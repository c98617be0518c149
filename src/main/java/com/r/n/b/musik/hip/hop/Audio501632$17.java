/*
 * Receives looked-up info for one captured track, removes dialog 3, fills the Audio501632
 * track-info fields, marks track info as showing and opens dialog 2. A null result still opens the
 * dialog with empty artist, album and year; title and description come from the track.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501632$17 implements TrackInfoListener {
    final Audio501632 this$0;
    final AudioItem val$track;

    Audio501632$17(Audio501632 audio501632, AudioItem audiotrack) {
        this$0 = audio501632;
        val$track = audiotrack;
    }

    @Override
    public final void onTrackInfo(com.r.n.b.musik.hip.hop.TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio501632.access$5300(this$0);
        this$0.trackInfoTitle = val$track.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio501632.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio501632.access$5500(this$0);
        this$0.showDialog(2);
    }
}
