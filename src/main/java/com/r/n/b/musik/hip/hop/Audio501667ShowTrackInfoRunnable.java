/*
 * Shows track info for one AudioItem from its own title and description alone. After dialog 3 is
 * removed, the info is reset and the panel refreshed, artist, album, year and shoutcast are set to
 * empty strings, the views are updated, showingTrackInfo is set, and dialog 2 is shown.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501667ShowTrackInfoRunnable implements Runnable
{

    Audio501667ShowTrackInfoRunnable(Audio501667 activity, AudioItem item)
    {
        this.mAudio501667 = activity;
        this.mAudioItem = item;
    }

    @Override
    public final void run()
    {
        mAudio501667.removeDialog(3);
        mAudio501667.resetTrackInfo();
        // The panel is refreshed before the new values are set, unlike
        // Audio501667TrackInfoCallback, which refreshes after.
        mAudio501667.refreshTrackInfoPanel();
        mAudio501667.trackInfoTitle = mAudioItem.title;
        mAudio501667.trackInfoArtist = "";
        mAudio501667.trackInfoAlbum = "";
        mAudio501667.trackInfoYear = "";
        mAudio501667.trackInfoShoutcast = "";
        mAudio501667.trackInfoDescription = mAudioItem.description;
        mAudio501667.updateTrackInfoViews();
        mAudio501667.showingTrackInfo = true;
        mAudio501667.showDialog(2);
    }
    final Audio501667 mAudio501667;
    final AudioItem mAudioItem;
}
