/*
 * Result callback for one item: it passes fetched metadata to the owning Audio501634 for display,
 * and for error types -3 or -1 it stores the error message in the owner's lastBadHtml field.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501634$16 implements Listener.ResultListener {
	Audio501634$16(final Audio501634 adapter, final AudioItem item) {
		super();
		owner = adapter;
		this.item = item;
	}
	final AudioItem item; final Audio501634 owner;
	@Override
	public final void onResult(final TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String errMsg, final int errType) {
		if (errType == -3 || errType == -1) {
			owner.lastBadHtml = errMsg;
		}
	}
}
