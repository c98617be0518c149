/*
 * Relays a track lookup back to Audio501656, passing results with the captured item to
 * onTrackResult and keeping the bad HTML only for error codes -3 and -1.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501656$16 implements Listener.ResultListener {
	final Audio501656 outer;
    final AudioItem item;

	Audio501656$16(final Audio501656 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}

	@Override // com.r.n.b.musik.hip.hop.Listener.ResultListener
	public final void onResult(final TrackResult result) {
		outer.onTrackResult(item, result);
	}

	@Override // com.r.n.b.musik.hip.hop.Listener.ResultListener
	public final void onError(final String badHtml, int errorCode) {
		// Any other error code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = badHtml;
		}
	}
}
