/*
 * Fills the Audio501652 info fields for a single AudioItem when no track info is available. Only
 * the item's title and description are set, with the other fields blanked. It then shows dialog 2
 * in place of dialog 3, like AudioActivityLoadedListener, except that the cache is cleared before
 * the fields are set.
 */
package com.r.n.b.musik.hip.hop;

final class AudioActivityResetRunnable implements Runnable
{
	final Audio501652 outer;
	final AudioItem audioItem;
	
	AudioActivityResetRunnable(final Audio501652 out, final AudioItem item)
	{
		outer = out;
		audioItem = item;
	}
	
    @Override
	public final void run()
	{
    	final Audio501652 activity = outer;
    	
    	activity.removeDialog(3);
    	
    	activity.resetTrackInfo();
    	activity.clearCachedInfo();
    	
		activity.trackInfoTitle 		= audioItem.title;
		activity.trackInfoArtist 	 	= "";
		activity.trackInfoAlbum  	 	= "";
		activity.trackInfoYear			= "";
	    activity.trackInfoShoutcast 	= "";
		activity.trackInfoDescription 	= audioItem.description;
	        		
   		activity.updateTrackInfoViews();
	        		
   		activity.infoLoaded = true;

		activity.showDialog(2);
	}
}
