/*
 * Passes fetched metadata to the owner's showTrackInfo; on error it stores the text in
 * owner.lastBadHtml only for codes -1 and -3 and ignores other codes.
 */
package com.r.n.b.musik.hip.hop;

final class TrackLookupListener implements TrackInfoFetcher.ResultListener
{
	final Audio501631 owner;
	final AudioItem item;
	
	TrackLookupListener(Audio501631 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String text, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				owner.lastBadHtml = text;
				break;
		}
	}
}
