/*
 * Forwards the outcome of a track metadata lookup to the Audio501652 activity for a single
 * AudioItem. Results are applied to that item, and some error codes keep the returned HTML.
 */
package com.r.n.b.musik.hip.hop;

final class AudioActivityFileListener implements TrackMetadataLoader.ResultListener
{
	final Audio501652 outer;
	final AudioItem audioItem;
	
	AudioActivityFileListener(final Audio501652 out, final AudioItem item)
	{
		outer = out;
		audioItem = item;
	}
    
    @Override public final void onResult(TrackMetadata result)
	{
		outer.applyTrackMetadata(audioItem, result);
	}

	@Override public final void onError(final String html, final int resCode)
	{
		// Only codes -3 and -1 keep the HTML; all other codes are ignored.
		if (resCode == -3 || resCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
