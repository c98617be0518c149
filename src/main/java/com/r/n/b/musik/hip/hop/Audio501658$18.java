/*
 * Runnable that shows dialog 2 without a lookup result: it closes dialog 3 and the progress
 * indicator, takes title and description from item, and blanks the other track info fields.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501658$18 implements Runnable {
	final Audio501658 this$0;
	final AudioItem val$item;
	
	Audio501658$18(Audio501658 audio501657, AudioItem audioItem) {
		this.this$0 = audio501657;
		this.val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.dismissTrackInfoProgress();
		this.this$0.refreshTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.populateTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
