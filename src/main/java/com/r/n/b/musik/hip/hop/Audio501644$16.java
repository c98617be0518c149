/*
 * Result listener bound to one track: a result is passed to the outer screen's showTrackInfo, and
 * error codes -1 or -3 store the returned HTML in its lastBadHtml.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501644$16 implements Listener.ResultListener {
	final Audio501644 outer;
	final AudioItem track;
	 Audio501644$16(final Audio501644 audio501644, final AudioItem item){
		 this.outer = audio501644; this.track = item;
	}
		
		@Override
		public final void onResult(final TrackResult trackResult) {
			outer.showTrackInfo(track, trackResult);
		}
		
		@Override
		public final void onError(final String lastBadHtml, final int n) {
			if (n == -1 || n == -3) {
				outer.lastBadHtml = lastBadHtml;
			}
		}
	}
