/*
 * Forwards a stream-info result, together with its item, to the activity for display. On error it
 * only stores the returned HTML on the activity, and only for the codes listed.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501626$16 implements StreamInfoTask.ResultListener {

	private final Audio501626 activity;
	private final AudioItem item;

	Audio501626$16(Audio501626 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata m) {
		this.activity.showTrackInfo(this.item, m);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the page only for these two error codes.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
