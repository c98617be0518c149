/*
 * Shows the track info dialog from the item alone. Dialog 3 is dismissed, defaults and preferences
 * are applied, artist, album, year and shoutcast are blanked, and title, description and album
 * cover are set before dialog 2 opens.
 */
package com.r.n.b.musik.hip.hop;

final class ShowDefaultInfoTask implements Runnable {
	
	final Audio501637 owner;
	final AudioItem item;
	
	ShowDefaultInfoTask(Audio501637 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	final public void run() {
		owner.removeDialog(3);
		owner.setTrackInfoDefaults();
		owner.applyPreferences();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.loadAlbumCover();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
