package com.r.n.b.musik.hip.hop;

final class Audio501647$16 implements
		StreamInfoTask.ResultListener {

	Audio501647$16(Audio501647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// The dialog still opens, with the item's own details, as for a stream known to fail.
		owner.showTrackInfo(item, TrackMetadata.empty());
		// Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
		if(resultCode == StreamInfoTask.ERROR_HTTP_STATUS || resultCode == StreamInfoTask.ERROR_BAD_PAGE) {
		    owner.lastBadHtml = html;
		}
	}

	private final Audio501647 owner;
	private final AudioItem item;
}
