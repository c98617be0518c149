/*
 * Fills the owner's track info from a lookup and opens dialog 2 after dismissing dialog 3 and
 * resetting defaults. Artist, album and year come from the TrackInfo, or are blanked when it is
 * null, while title and description come from the item. Preferences are applied after the fields
 * are filled, just before the dialog shows.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio501637 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio501637 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.setTrackInfoDefaults();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.loadAlbumCover();
		owner.showingTrackInfo = true;
		owner.applyPreferences();
		owner.showDialog(2);
	}
	
}
