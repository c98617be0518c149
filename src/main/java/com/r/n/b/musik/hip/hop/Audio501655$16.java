/*
 * Forwards a loaded TrackResult for the captured item to showTrackInfo on the outer Audio501655,
 * and stores the filename in lastBadHtml when the response code is -3 or -1.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501655$16 implements Listener.ResultListener {
    final Audio501655 outer;
    final AudioItem item;

    Audio501655$16(Audio501655 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFileResult(String filename, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastBadHtml = filename;
        }
    }
}
