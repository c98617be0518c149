package com.r.n.b.musik.hip.hop;

/**
 * Fallback that shows only what the item itself holds, with all looked-up fields blank.
 */
final class Audio501626$18 implements Runnable {
	private final Audio501626 activity;
	private final AudioItem item;

	Audio501626$18(Audio501626 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		// As in the lookup listener, the cache is cleared before the fields are set.
		activity.clearTrackInfoCache();
		
		// just record data we already have, show info
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.fillTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
