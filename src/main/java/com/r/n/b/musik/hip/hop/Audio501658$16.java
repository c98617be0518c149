/*
 * Callback forwarding a track lookup result for item to the owning Audio501658's showTrackInfo; on
 * errors it may keep the response body.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501658$16 implements Listener.ResultListener {
	final Audio501658 this$0;
	final AudioItem val$item;
	
	Audio501658$16(Audio501658 audio501657, AudioItem audioItem) {
		this.this$0 = audio501657;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult trackResult) {
		this.this$0.showTrackInfo(this.val$item, trackResult);
	}
	
	@Override
	public final void onError(String body, int responseCode) {
		// Only codes -3 and -1 store the body in lastBadHtml; any other error is dropped.
		if ((responseCode == -3) || (responseCode == -1)) {
			this.this$0.lastBadHtml = body;
		}
	}
}
