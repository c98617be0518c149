/*
 * Connects TrackLookup.Listener callbacks to an Audio501651 for one AudioItem. A result is handed
 * to handleTrackLookupResult with that item; an error only stores its html in lastBadHtml, and for
 * any other reason the earlier value is kept.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501651_ResultListener implements TrackLookup.Listener {
    final AudioItem item;
    final Audio501651 audio;

    Audio501651_ResultListener(Audio501651 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult trackInfo) {
        audio.handleTrackLookupResult(item, trackInfo);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 record the failing response.
        if (reason != -3 && reason != -1) {
            return;
        }
        audio.lastBadHtml = html;
    }
}
