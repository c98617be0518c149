/*
 * Fills the owner's track info fields from the item's title and description alone, then refreshes
 * them and shows dialog 2 after removing dialog 3.
 */
package com.r.n.b.musik.hip.hop;

final class ShowTrackInfoAction implements Runnable {
	
	final AudioItem item;
	
	final Audio501662 owner;
	
	ShowTrackInfoAction(Audio501662 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		this.owner.removeDialog(3);
		
		Audio501662.resetTrackInfo(this.owner);
		Audio501662.hideTrackInfoBusy(this.owner);
		
		this.owner.trackInfoTitle = this.item.title;
		// Fields the item has no data for are set to empty strings, not null.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;			
		
		Audio501662.refreshTrackInfo(this.owner);
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
