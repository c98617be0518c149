/*
 * Hands metadata for an item to the owner's showTrackInfo.
 */
package com.r.n.b.musik.hip.hop;

/**
 * A callback that listens for track metadata.
 */
final class TrackResultHandler implements StreamInfoTask.ResultListener {

	final AudioItem item;
	
	final Audio501662 owner;
	
	TrackResultHandler(Audio501662 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public void onError(String html, int error) {
		
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
		if (error == -3 || 
				error == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
