/*
 * Callback that closes dialog 3 and the progress indicator, fills the owner's track info fields
 * from a TrackInfo and item, and then shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501658$17 implements DialogCallback {
	final Audio501658 this$0;
	final AudioItem val$item;
	
	Audio501658$17(Audio501658 audio501657, AudioItem audioItem) {
		this.this$0 = audio501657;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.dismissTrackInfoProgress();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result sets artist, album and year to empty strings, so these fields are blank
		// rather than null.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		// The shoutcast field is always cleared.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.populateTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
