/*
 * Opens the track-info dialog for one captured track without looked-up info: title and description
 * come from the track and every other field is blanked. Unlike Audio501632$17, access$5500 runs
 * before the fields are set.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501632$18 implements Runnable {
    final Audio501632 this$0;
    final AudioItem val$track;

    Audio501632$18(Audio501632 audio501632, AudioItem audiotrack) {
        this$0 = audio501632;
        val$track = audiotrack;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio501632.access$5300(this$0);
        Audio501632.access$5500(this$0);
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio501632.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
