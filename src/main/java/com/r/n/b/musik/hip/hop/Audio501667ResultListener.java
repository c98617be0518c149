/*
 * Receives the outcome of a TrackInfoSearch for one AudioItem on behalf of an Audio501667
 * activity: a result is passed with the item to showTrackInfo, and the error text for codes -3 and
 * -1 is kept in lastBadHtml.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501667ResultListener implements TrackInfoSearch.ResultListener
{

    Audio501667ResultListener(Audio501667 activity, AudioItem item)
    {
        this.mAudio501667 = activity;
        this.mAudioItem = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        this.mAudio501667.showTrackInfo(mAudioItem, result);
    }

    @Override
    public final void onError(String messageOrResponse, int responseCode)
    {
        // Only these two error codes carry the response text worth keeping.
        switch (responseCode)
        {
        case -3:
        case -1:
            mAudio501667.lastBadHtml = messageOrResponse;
            break;
        // Any other code is dropped with no change to the activity.
        default:
            break;                    
        }
    }
    final Audio501667 mAudio501667;
    final AudioItem mAudioItem;
}
