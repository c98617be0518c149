package com.r.n.b.musik.hip.hop;

/**
 * Shows the track info dialog with only the title and description of an
 * {@link AudioItem}.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    /**
     * The activity that shows the track info.
     */
    private final Audio501653 mOwner;

    /**
     * The {@link AudioItem} to show the track info of.
     */
    private final AudioItem mItem;

    /**
     * Constructor.
     *
     * @param owner The activity that shows the track info.
     * @param item  The {@link AudioItem} to show the track info of.
     */
    TrackInfoFallbackRunnable(Audio501653 owner, AudioItem item) {
        mOwner = owner;
        mItem = item;
    }

    @Override
    public final void run() {
        mOwner.removeDialog(3);

        // Unlike TrackInfoSelectionListener, the display is unlocked here before the track info
        // fields are assigned.
        mOwner.lockDisplay();
        mOwner.unlockDisplay();
        mOwner.trackInfoTitle = mItem.title;
        // Artist, album, year and shoutcast are always empty here, matching the listener's branch
        // for a null TrackInfo.
        mOwner.trackInfoArtist = "";
        mOwner.trackInfoAlbum = "";
        mOwner.trackInfoYear = "";
        mOwner.trackInfoShoutcast = "";
        mOwner.trackInfoDescription = mItem.description;

        mOwner.removeTrackInfoBitmapIfAny();
        mOwner.showingTrackInfo = true;
        mOwner.showDialog(2);
    }

}
