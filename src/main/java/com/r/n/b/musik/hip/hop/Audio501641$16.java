/*
 * Passes a track lookup result for one item to the activity for display, and on failure keeps the
 * returned text on the activity for two error codes.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501641$16 implements TrackLookup.ResultListener {
    final Audio501641 activity;
    final AudioItem item;

    Audio501641$16(Audio501641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these failure codes keep the returned text.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
