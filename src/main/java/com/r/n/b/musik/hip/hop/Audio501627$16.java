package com.r.n.b.musik.hip.hop;

final class Audio501627$16 implements StreamInfoTask.ResultListener {
    final Audio501627 activity;
    final AudioItem item;

    Audio501627$16(Audio501627 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int statusCode) {
        // The dialog still opens, with the item's own details, as for a stream known to fail.
        activity.showTrackInfo(item, TrackMetadata.empty());
        // Only status codes -3 and -1 keep the returned body; any other error code is dropped
        // silently.
        if ((statusCode == StreamInfoTask.ERROR_HTTP_STATUS) || (statusCode == StreamInfoTask.ERROR_BAD_PAGE)) {
            activity.lastBadHtml = badHtml;
        }
    }
}
