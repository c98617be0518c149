/*
 * Passes stream metadata for one captured track back to its Audio501632 instance, and on failure
 * keeps the returned HTML in lastBadHtml only for error codes -3 and -1.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501632$16 implements com.r.n.b.musik.hip.hop.StreamInfoTask.ResultListener {
    final Audio501632 this$0;
    final AudioItem val$track;

    Audio501632$16(Audio501632 audio501632, AudioItem audiotrack) {
        this$0 = audio501632;
        val$track = audiotrack;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio501632.access$3300(this$0, val$track, metadata);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        if ((errorCode == -3 || errorCode == -1)) this$0.lastBadHtml = html;
    }
}
