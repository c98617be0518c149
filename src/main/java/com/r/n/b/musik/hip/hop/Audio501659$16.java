/*
 * Result listener bound to one Audio501659 and one AudioItem: a track result opens the track info
 * dialog for that item, and error codes -3 and -1 keep the returned HTML on the activity.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501659$16 implements Listener.ResultListener
{
	
	final AudioItem item;
	final Audio501659 this$0;
	
	@Override
	public final void onResult(TrackResult result) {
			Audio501659.showTrackInfoDialog(this$0, item, result);
		}

	@Override
	public final void onError(String html, int errorCode) {
			if (errorCode == -3 || errorCode == -1) {
				this$0.lastBadHtml = html;
			}
		}
	
	Audio501659$16(Audio501659 audio501659, AudioItem audioitem) {
		this$0 = audio501659;
		item = audioitem;
	}
}
