/*
 * Passes a lookup result to the owner together with its item. On error it keeps the bad HTML only
 * for reason codes -3 and -1.
 */
package com.r.n.b.musik.hip.hop;

final class TrackInfoResultListener implements TrackLookup.ResultListener {
	final AudioItem item;

	final Audio501630 owner;

	TrackInfoResultListener(final Audio501630 owner, final AudioItem item) {

		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onResult(final TrackResult trackResult) {
		owner.showResult(item, trackResult);
	}

	@Override
	public final void onError(final String badHtml, final int reasonCode) {
		switch (reasonCode) {
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
		// Any other code leaves the owner's lastBadHtml unchanged.
		default:
			break;
		}
	}

}
