/*
 * Opens dialog 2 with just the item's title and description, after closing dialog 3 and stopping
 * the info task; artist, album, year and shoutcast are blanked, and state is refreshed before the
 * fields are set.
 */
package com.r.n.b.musik.hip.hop;

final class ShowTrackDialogTask implements Runnable {

	final Audio501635 owner;
	final AudioItem item;

	ShowTrackDialogTask(Audio501635 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.refreshTrackInfoState();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
