/*
 * Handles the arrival of a TrackInfo for one AudioItem. It removes dialog 3, resets the activity's
 * track info, fills it from the item's title and description and from the TrackInfo's artist,
 * album and year, updates the views and flag, refreshes the panel, and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501667TrackInfoCallback implements DialogCallback
{

    Audio501667TrackInfoCallback(Audio501667 activity, AudioItem item)
    {
        this.mAudio501667 = activity;
        this.mAudioItem = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        mAudio501667.removeDialog(3);
        mAudio501667.resetTrackInfo();
        
        mAudio501667.trackInfoTitle = mAudioItem.title;
        
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null)
        {
            mAudio501667.trackInfoArtist = trackInfo.artist;
            mAudio501667.trackInfoAlbum = trackInfo.album;
            mAudio501667.trackInfoYear = trackInfo.year;            
        }
        else
        {
            mAudio501667.trackInfoArtist = "";
            mAudio501667.trackInfoAlbum = "";
            mAudio501667.trackInfoYear = "";
        }

        mAudio501667.trackInfoShoutcast = "";
        mAudio501667.trackInfoDescription = mAudioItem.description;
        mAudio501667.updateTrackInfoViews();
        mAudio501667.showingTrackInfo = true;
        // The panel is refreshed only after every field and showingTrackInfo have been set.
        mAudio501667.refreshTrackInfoPanel();
        mAudio501667.showDialog(2);
    }
    final Audio501667 mAudio501667;
    final AudioItem mAudioItem;
}
