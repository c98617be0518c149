/*
 * Finishes a track info lookup for one item. It removes dialog 3 and hides the loading view, then
 * clears cached info. It then sets the activity's fields: title and description from the item, and
 * artist, album and year from the result, or empty strings when the result is null. Finally it
 * shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501626$17 implements TrackInfoListener {

	private final Audio501626 activity;
	private final AudioItem item;

	Audio501626$17(Audio501626 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		activity.clearTrackInfoCache();
		
		// set fields, show info
		activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is blanked whether or not the lookup returned data.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.fillTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
