/*
 * Handles a finished track-info request on the owner: closes dialog 3 and the loading indicator,
 * fills the owner's track fields from the item and the returned info, refreshes the labels and
 * shows dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoDialogCallback implements DialogCallback
{
	final Audio501631 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio501631 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissLoading();
		owner.resetInfoDialogState();
		owner.trackTitle = item.title;

		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			// With no info, artist, album and year are blanked so an earlier track's values do not
			// show.
			owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateInfoLabels();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
