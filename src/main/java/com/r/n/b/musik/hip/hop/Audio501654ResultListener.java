/*
 * Passes a StreamInfoTask result, together with the stored item, to Audio501654.showTrackInfo. On
 * error it keeps the raw response in the owner.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501654ResultListener implements StreamInfoTask.ResultListener {
	final Audio501654 owner;
	final AudioItem item;

	Audio501654ResultListener(Audio501654 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata track) {
		Audio501654.showTrackInfo(owner, item, track);
	}
	
	@Override
	public final void onError(String response, int exceptionErrorCode) {
		// Only codes -3 and -1 store the response in owner.lastBadHtml; every other code is
		// ignored.
		switch (exceptionErrorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = response;
			break;
		}
	}
}
