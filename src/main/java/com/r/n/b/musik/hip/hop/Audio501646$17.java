/*
 * Dialog callback that fills the outer object's track info fields for one AudioItem and then shows
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from trackInfo, or are blank when it is null.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501646$17 implements DialogCallback
{
    final Audio501646 this$0;
    final AudioItem val$item;
    
    Audio501646$17(final Audio501646 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Old dialogs are removed before the fields are set, so the dialog shown at the end is
        // built from the new values.
        this.this$0.removeDialog(3);
        this.this$0.removeTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissAuxTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
