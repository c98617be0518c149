package com.r.n.b.musik.hip.hop;

final class Audio501664$16 implements StreamInfoTask.ResultListener
{
	final Audio501664 audio;
	final AudioItem item;

	Audio501664$16(Audio501664 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// The dialog still opens, with the item's own details, as for a stream known to fail.
		this.audio.showTrackInfo(this.item, TrackMetadata.empty());
		// Only codes -3 and -1 keep the HTML. All other codes are ignored.
		switch (code)
		{
		case StreamInfoTask.ERROR_HTTP_STATUS:
		case StreamInfoTask.ERROR_BAD_PAGE:
			this.audio.lastBadHtml = html;
			return;
		}
	}
}
