/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, by the same steps TrackInfoDialogCallback takes when no info arrives.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio501631 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio501631 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissLoading();
		owner.resetInfoDialogState();
		owner.trackTitle = item.title;
		owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateInfoLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
