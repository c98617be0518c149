/*
 * Forwards a track lookup result for one item to the owner's showTrackInfo.
 */
package com.r.n.b.musik.hip.hop;

import android.content.DialogInterface;

final class Audio501668$16 
implements TrackLookup.ResultListener {

	final Audio501668 owner;
	
	final AudioItem item;
	
	Audio501668$16(Audio501668 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDialogResult(String html, int which) {						            
		// Only the positive and neutral buttons store the HTML in the owner; any other button
		// leaves lastBadHtml unchanged.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				owner.lastBadHtml = html;
				break;
		}
	}
	
}
