/*
 * Receives track info for a single AudioItem and fills the Audio501652 info fields. Title and
 * description come from the item; artist, album and year come from the result. It then refreshes
 * the views, marks the info as loaded and switches dialog 3 for dialog 2.
 */
package com.r.n.b.musik.hip.hop;

final class AudioActivityLoadedListener implements TrackInfoListener
{
	final Audio501652 outer;
	final AudioItem audioItem;
	
	AudioActivityLoadedListener(final Audio501652 out, final AudioItem item)
	{
		outer = out;
		audioItem = item;
	}
        
	@Override public final void onTrackInfo(TrackInfo result)
    {
    	final Audio501652 activity = outer;
    	
		activity.removeDialog(3);
		
		activity.resetTrackInfo();
		activity.trackInfoTitle 	  = audioItem.title;
		
		// With a null result the three fields are blanked, so nothing stale from resetTrackInfo's
		// state is shown.
		if (result != null)
		{
			activity.trackInfoArtist  = result.artist;
			activity.trackInfoAlbum   = result.album;
			activity.trackInfoYear    = result.year;
		}
		else
		{
			activity.trackInfoArtist  = "";
			activity.trackInfoAlbum   = "";
			activity.trackInfoYear    = "";
		}
		activity.trackInfoShoutcast   = "";
		activity.trackInfoDescription = audioItem.description;
			
		activity.updateTrackInfoViews();

		activity.infoLoaded = true;
		
		activity.clearCachedInfo();
		
		activity.showDialog(2);
    }
}
