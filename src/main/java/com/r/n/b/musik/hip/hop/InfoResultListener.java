/*
 * Passes a metadata request's outcome back to the owner. A result is shown as track info for the
 * stored item, while an error shows nothing and may only record the returned HTML on the owner.
 */
package com.r.n.b.musik.hip.hop;

final class InfoResultListener implements TrackMetadataRequest.ResultListener {
	
	final Audio501637 owner;
	final AudioItem item;
	
	InfoResultListener(Audio501637 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(final String html, final int responseCode) {
		// Keep the returned data only for response codes -3 and -1
		if ((responseCode == -3 || responseCode == -1)) {
			owner.lastBadHtml = html;
		}
	}

}
