package com.r.n.b.musik.hip.hop;

/**
 * Passes track results for one item back to the outer activity, and keeps raw response text only
 * for selected codes.
 */
final class Audio501645$16 implements StreamInfoTask.ResultListener {
    final Audio501645 outer;
    final AudioItem item;

    Audio501645$16(Audio501645 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackresult) {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String html, int code) {
        // The dialog still opens, with the item's own details, as for a stream known to fail.
        outer.showTrackInfo(item, TrackMetadata.empty());
        // Only codes -3 and -1 keep the response text.
        switch (code) {
            case StreamInfoTask.ERROR_HTTP_STATUS:
            case StreamInfoTask.ERROR_BAD_PAGE:
                outer.lastHtml = html;
                break;

            // Code -2 shares the default branch, so it leaves the previously stored lastHtml
            // untouched.
            case StreamInfoTask.ERROR_CONNECTION:
            default:
                return;
        }
    }
}
