/*
 * Handles a track-info reply for one AudioItem by removing dialog 3 and filling the owner's
 * trackInfo fields from the item and the TrackInfo. It then builds the HTML and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501643$17 implements DialogCallback {

    final Audio501643             owner_17;
    final AudioItem item_17;

    Audio501643$17(final Audio501643 owner, final AudioItem item) {
        this.owner_17 = owner;
        this.item_17 = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.owner_17.removeDialog(3);
        this.owner_17.makeUIAdjustments();
        this.owner_17.trackInfoTitle = this.item_17.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.owner_17.trackInfoArtist = trackInfo.artist;
            this.owner_17.trackInfoAlbum = trackInfo.album;
            this.owner_17.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner_17.trackInfoArtist = "";
            this.owner_17.trackInfoAlbum = "";
            this.owner_17.trackInfoYear = "";
        }
        this.owner_17.trackInfoShoutcast = "";
        this.owner_17.trackInfoDescription = this.item_17.description;
        this.owner_17.makeTrackInfoHtml();
        this.owner_17.showingTrackInfo = true;
        this.owner_17.setControls();
        this.owner_17.showDialog(2);
    }

}
