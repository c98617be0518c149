/*
 * Passes a track result for the captured AudioItem to the owner's onTrackResult and keeps the HTML
 * of some errors.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501643$16 implements TrackResultClient.ResultListener {

    final Audio501643 owner_16;
    final AudioItem item_16;

    Audio501643$16(final Audio501643 owner, final AudioItem item)
    {
        this.owner_16 = owner;
        this.item_16 = item;
    }

    @Override
    public final void onResult(final TrackResult result)
    {
        this.owner_16.onTrackResult(this.item_16, result);
    }

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner_16.lastBadHtml = html;
		}
	}

}
