/*
 * Fallback used when no track info is available for one AudioItem. It removes dialog 3 and shows
 * dialog 2 with only the item's title and description, clearing artist, album, year and shoutcast.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501648$18 implements Runnable {
    final Audio501648 this$0;
    final AudioItem val$a;

    Audio501648$18(final Audio501648 audio501648, final AudioItem item) {
        this$0 = audio501648;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio501648.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, whereas the listener version calls
        // it after setting showingTrackInfo.
        Audio501648.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio501648.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
