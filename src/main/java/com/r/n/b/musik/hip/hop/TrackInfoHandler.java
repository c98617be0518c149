/*
 * Receives track info for an item and fills the owner's fields, taking title and description from
 * the item and artist, album and year from the info, then refreshes them and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

/**
 * A callback that listens for track info.
 */
final class TrackInfoHandler implements TrackInfoListener {

	final AudioItem item;
	
	final Audio501662 owner;
	
	TrackInfoHandler(Audio501662 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		this.owner.removeDialog(3);
		
		Audio501662.resetTrackInfo(this.owner);
		
		this.owner.trackInfoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
			
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		Audio501662.refreshTrackInfo(this.owner);					
		this.owner.showingTrackInfo = true;
		
		Audio501662.hideTrackInfoBusy(this.owner);
		this.owner.showDialog(2);
	}
}
