package com.r.n.b.musik.hip.hop;

/**
 * Receives the result of a track info request for an {@link AudioItem}.
 */
final class TrackInfoResultListener implements TrackInfoRequest.ResultListener {

    /**
     * The activity that shows the track info.
     */
    private final Audio501653 mOwner;

    /**
     * The {@link AudioItem} to listen to results for.
     */
    private final AudioItem mItem;

    /**
     * Constructor.
     *
     * @param owner The activity that shows the track info.
     * @param item  The {@link AudioItem} to listen to results for.
     */
    TrackInfoResultListener(Audio501653 owner, AudioItem item) {
        mOwner = owner;
        mItem = item;
    }

    @Override
    public final void onError(String errorOrTrackInfoDescription, int http_response_code) {
        // Only the error codes -3 and -1 keep the received text.
        if (http_response_code == -3
                || http_response_code == -1) {
            // Only codes -3 and -1 store the text in lastBadHtml. Any other code leaves the
            // previous value and changes nothing on screen.
            mOwner.lastBadHtml = errorOrTrackInfoDescription;
        }
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Everything about the result is handled by the owner; this listener only forwards the
        // item with it.
        mOwner.showTrackInfo(mItem, trackResult);
    }

}
