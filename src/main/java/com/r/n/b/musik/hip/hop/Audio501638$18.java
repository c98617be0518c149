/*
 * Shows the track info dialog for an item using only its title and description, with the other
 * fields blank. It closes dialog 3, ends the pending lookup, then applies and prepares the info
 * before opening dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501638$18
	implements Runnable
{
	final Audio501638 player;
	final AudioItem item;

	Audio501638$18(Audio501638 plainplayer, AudioItem audioitem)
	{
		player = plainplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audio501638.finishTrackInfoLookup(player);
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audio501638.applyTrackInfo(player);
		player.showingTrackInfo = true;
		Audio501638.prepareTrackInfoDialog(player);
		player.showDialog(2);
	}
}
