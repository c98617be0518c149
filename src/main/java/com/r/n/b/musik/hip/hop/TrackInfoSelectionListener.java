package com.r.n.b.musik.hip.hop;

/**
 * Shows the track info dialog for an {@link AudioItem} once its
 * {@link TrackInfo} is received.
 */
final class TrackInfoSelectionListener implements TrackInfoListener {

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
    TrackInfoSelectionListener(Audio501653 owner, AudioItem item) {
        mOwner = owner;
        mItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        mOwner.removeDialog(3);

        mOwner.lockDisplay();
        mOwner.trackInfoTitle = mItem.title;
        if (trackInfo != null) {
            mOwner.trackInfoArtist = trackInfo.artist;
            mOwner.trackInfoAlbum = trackInfo.album;
            mOwner.trackInfoYear = trackInfo.year;
        } else {
            // Without a TrackInfo, artist, album and year become empty strings, never null. Title
            // and description always come from the item.
            mOwner.trackInfoArtist = "";
            mOwner.trackInfoAlbum = "";
            mOwner.trackInfoYear = "";
        }
        mOwner.trackInfoShoutcast = "";
        mOwner.trackInfoDescription = mItem.description;

        mOwner.removeTrackInfoBitmapIfAny();
        // showingTrackInfo is set before showDialog(2).
        mOwner.showingTrackInfo = true;
        mOwner.unlockDisplay();
        mOwner.showDialog(2);
    }

}
