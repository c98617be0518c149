/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking the
 * other fields.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501643$18 implements Runnable {
    final Audio501643 owner_18;
    final AudioItem item_18;

    Audio501643$18(final Audio501643 owner, final AudioItem item) {
        this.owner_18 = owner;
        this.item_18 = item;
    }

    @Override
    public final void run() {
        this.owner_18.removeDialog(3);
        this.owner_18.makeUIAdjustments();
        // Unlike the TrackInfo callback, setControls runs here before the fields are filled and
        // before showingTrackInfo is set.
        this.owner_18.setControls();
        this.owner_18.trackInfoTitle = this.item_18.title;
        this.owner_18.trackInfoArtist = "";
        this.owner_18.trackInfoAlbum = "";
        this.owner_18.trackInfoYear = "";
        this.owner_18.trackInfoShoutcast = "";
        this.owner_18.trackInfoDescription = this.item_18.description;
        this.owner_18.makeTrackInfoHtml();
        this.owner_18.showingTrackInfo = true;
        this.owner_18.showDialog(2);
    }

}
