/*
 * Closes the loading dialog and fills the owner's track-info fields from the result, using empty
 * strings when the result is null. The title and description always come from the item, and the
 * shoutcast field is always cleared before the info dialog is shown.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501634$17 implements TrackInfoListener {
	Audio501634$17(final Audio501634 adapter, final AudioItem item) {
		super();
		owner = adapter;
		this.item = item;
	}
	
	final AudioItem item; final Audio501634 owner;
	
	@Override
	public void onTrackInfo(TrackInfo result) {
		// track info loading dialog
		owner.removeDialog(3);
			owner.cleanupTrackInfo();
			owner.trackInfoTitle = item.title;
		if (result != null) {
				owner.trackInfoArtist = result.artist;
				owner.trackInfoAlbum = result.album;
				owner.trackInfoYear = result.year;
		} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
		}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showTrackInfoPrevNextWraps();
			owner.showingTrackInfo = true;
			owner.updateTrackInfoMenuItem();
			// track info dialog
			owner.showDialog(2);
	}
}
