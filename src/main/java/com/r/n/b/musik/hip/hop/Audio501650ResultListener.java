/*
 * Passes stream metadata for one AudioItem to its owner through access$3300, and on error may keep
 * the message on the owner.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501650ResultListener implements StreamInfoTask.ResultListener {
	final Audio501650 owner;
	final AudioItem item;

	Audio501650ResultListener(Audio501650 a, AudioItem i) {
		owner = a;
		item = i;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta) {
		Audio501650.access$3300(owner, item, meta); 
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in trackInfoError; any other code is ignored.
		switch (code) {
		case -3 :
		case -1 :
			owner.trackInfoError = message;
			break;
		}
	}

}
