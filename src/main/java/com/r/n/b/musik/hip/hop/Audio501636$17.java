/*
 * Callback that fills the activity's track-info fields from the item and from the returned info,
 * refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501636$17 implements DialogCallback {
	Audio501636$17(final Audio501636 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and progress hidden before any field is set.
		this.activity.removeDialog(3);
		this.activity.hideProgress();
		this.activity.resetTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings rather than null.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		// The title and description always come from the item, whatever the lookup returned.
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	private final Audio501636 activity;
	private final AudioItem item;
}
