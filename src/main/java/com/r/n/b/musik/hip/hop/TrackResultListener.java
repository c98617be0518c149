package com.r.n.b.musik.hip.hop;

/**
 * Callback to receive the TrackMetadata Object.
 */
final class TrackResultListener implements StreamInfoTask.ResultListener {
    final Audio501639 outer;
    final AudioItem item;

    TrackResultListener(Audio501639 activ, AudioItem item) {

        outer = activ;
        this.item = item;

    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned text.
        if (status != -3 && status != -1) {
            return;
        }
        // Other statuses keep any earlier lastBadHtml rather than clearing it.
        outer.lastBadHtml = html;
    }
}
