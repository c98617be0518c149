package com.r.n.b.musik.hip.hop;

/**
 * Result callback for a stream-info lookup on the Audio501638 player.
 */
final class StreamListener
	implements StreamInfoTask.ResultListener
{
	final Audio501638 player;
	final AudioItem item;

	StreamListener(Audio501638 plainplayer, AudioItem audioitem)
	{
		player = plainplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		player.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// The dialog still opens, with the item's own details, as for a stream known to fail.
		player.showTrackInfo(item, TrackMetadata.empty());
		// Only codes -3 and -1 keep the returned text in lastBadHtml. All other codes are dropped.
		switch (i)
		{
		default:
			return;

		case StreamInfoTask.ERROR_HTTP_STATUS: 
		case StreamInfoTask.ERROR_BAD_PAGE: 
			player.lastBadHtml = s;
			break;
		}
	}
}
