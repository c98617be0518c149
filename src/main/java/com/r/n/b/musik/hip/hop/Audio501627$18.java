/*
 * Opens the track-info dialog with only the item's title and description, after closing dialog 3
 * and clearing the pending task and item.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501627$18 implements Runnable {
    final Audio501627 activity;
    final AudioItem item;

    Audio501627$18(Audio501627 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position resets so the dialog starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
