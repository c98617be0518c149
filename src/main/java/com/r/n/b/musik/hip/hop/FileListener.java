/*
 * Handles a finished track info lookup. It clears the player's pending lookup, fills the info
 * fields from the result and the item, and opens dialog 2 scrolled to the top.
 */
package com.r.n.b.musik.hip.hop;

final class FileListener implements DialogCallback {
	final Audio501638 player;

	final AudioItem item;

	FileListener(Audio501638 plainplayer, AudioItem audioitem)
	{
		player = plainplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		player.metadataTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if(trackinfo != null)
		{
			player.trackInfoArtist = trackinfo.artist;
			player.trackInfoAlbum = trackinfo.album;
			player.trackInfoYear = trackinfo.year;
		} else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.showingTrackInfo = true;
		player.trackInfoScrollY = 0;
		player.showDialog(2);
	}
}
