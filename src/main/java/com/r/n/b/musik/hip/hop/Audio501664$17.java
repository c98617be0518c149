/*
 * Resets the track-info fields from a fetched TrackInfo, blanking artist, album and year when it
 * is null, then closes dialog 3 and shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501664$17 implements DialogCallback
{
	final Audio501664 audio;
	final AudioItem item;

	Audio501664$17(Audio501664 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;

		this.audio.trackInfoTitle = this.item.title;
		// Title and description always come from the item; only artist, album and year depend on
		// the result.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.showingTrackInfo = true;
		
		this.audio.trackInfoScrollY = 0;
		this.audio.showDialog(2);
	}
}
