/*
 * Listener for one audio item: a resolved result goes to the activity's showTrackInfo, and
 * onPathReady keeps its string in lastBadHtml only for codes -3 and -1.
 */
package com.r.n.b.musik.hip.hop;

final
class Audio501633$16
  implements StreamInfoTask.ResultListener {
    final Audio501633 outer;
    final AudioItem item;

    Audio501633$16(Audio501633 audio51633, AudioItem audioitem) {
	super();
	outer = audio51633;
	item = audioitem;
    }

    @Override
    public final void onResolved(final TrackMetadata trackmetadata) {
	outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onPathReady(final String s, final int i) {
	if (i == -3 || i == -1) {
	    outer.lastBadHtml = s;
	}
    }
}
