/*
 * Listener for a track lookup started for one item. A result is handed to the activity together
 * with that item. For error states -3 and -1 the returned HTML is kept in lastBadHtml, and other
 * states are ignored.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501636$16 implements TrackLookup.ResultListener {
	Audio501636$16(final Audio501636 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override public final void onTrackResult(final TrackResult trackResult) {
		this.activity.showTrackInfo(this.item, trackResult);
	}
	@Override public final void onError(final String html, final int state) {
		switch (state) {
			case -3:
			case -1:
				this.activity.lastBadHtml = html;
				break;
		}
	}
	private final Audio501636 activity;
	private final AudioItem item;
}
