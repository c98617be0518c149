package com.r.n.b.musik.hip.hop;

final class TrackInfoResultListener implements
		TrackLookup.ResultListener {

	TrackInfoResultListener(Audio501647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.handleTrackResult(item, result);
	}

	@Override
	public final void onResponse(String html, int resultCode) {
		// Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
		if(resultCode == -3 || resultCode == -1) {
		    owner.lastBadHtml = html;
		}
	}

	private final Audio501647 owner;
	private final AudioItem item;
}
