/*
 * Forwards a track lookup result for one AudioItem to its owner's onTrackResult; on error it keeps
 * the page text in owner.lastHtml only for types -3 and -1.
 */
package com.r.n.b.musik.hip.hop;

final class AudioItemListener implements TrackLookup.ResultListener {

	final Audio501635 owner;
	final AudioItem item;

	AudioItemListener(Audio501635 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackResult result) {
		owner.onTrackResult(item, result);
	}

	@Override
	public void onError(String html, int type) {
		// only these result types keep the page text
		switch (type) {
			case -3:
			case -1: {
				owner.lastHtml = html;
				break;
			}
		}
	}
}
