/*
 * Opens the track-info dialog with only the item's title and description, artist, album, year and
 * shoutcast blank, after clearing the pending task and item and closing dialog 3.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501664$18 implements Runnable
{
	final Audio501664 audio;
	final AudioItem item;

	Audio501664$18(Audio501664 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoScrollY = 0;

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
