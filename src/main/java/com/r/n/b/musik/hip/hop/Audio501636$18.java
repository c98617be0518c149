package com.r.n.b.musik.hip.hop;

/**
 * Runnable that opens the track-info dialog for an item using only the item's own title and
 * description.
 */
final class Audio501636$18 implements Runnable {
	Audio501636$18(final Audio501636 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override public final void run() {
		// Same sequence as the result callback, without the looked-up fields.
		this.activity.removeDialog(3);
		this.activity.hideProgress();
		this.activity.resetTrackInfoState();
		// Every field other than title and description is set to an empty string, so nothing from
		// an earlier item remains.
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	private final Audio501636 activity;
	private final AudioItem item;
}
