/*
 * Forwards a fetch result for one item to Audio501660.showTrackInfo; an error shows nothing and
 * can only store the unparsed text on the owner.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
	final Audio501660 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio501660 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio501660.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String unparsedHtml, int errorCode) {
		// Only error codes -3 and -1 keep the returned text
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = unparsedHtml;
			break;
		// Any other code leaves lastBadHtml with its earlier value.
		default:
			// ignore
			break;
		}
	}
}
