/*
 * Runnable that opens dialog 2 for an item without any looked-up details: it clears the pending
 * lookup like the callback does, but always leaves artist, album, year and shoutcast blank.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501647$18 implements Runnable {
	Audio501647$18(Audio501647 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio501647 owner;
	private final AudioItem item;
}
