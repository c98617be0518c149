/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * every other field left blank. It removes and dismisses any earlier track info dialogs first,
 * then sets the fields, sets showingTrackInfo and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501646$18 implements Runnable
{
    final Audio501646 this$0;
    final AudioItem val$item;
    
    Audio501646$18(final Audio501646 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removeTrackInfoDialog();
        this.this$0.dismissAuxTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
