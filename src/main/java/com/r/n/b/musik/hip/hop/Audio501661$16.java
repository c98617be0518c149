/*
 * Result callback tied to one AudioItem of an Audio501661 instance: a result goes to showTrackInfo
 * with that item, and some failures keep the returned page text.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501661$16
implements Listener.ResultListener {
  final Audio501661 this$0;
  final AudioItem val$item;

  Audio501661$16(Audio501661 audio501661, AudioItem audioItem) {
    this$0 = audio501661;
    val$item = audioItem;
  }

  @Override
  public final void onResult(TrackResult trackResult) {
    Audio501661.showTrackInfo(this$0, val$item, trackResult);
  }

  @Override
  public final void onError(final String htmlForDump, final int errorCode) {
    // Keep the page of a failed lookup for these error codes only
    switch (errorCode) {
      // Only codes -3 and -1 store htmlForDump in lastBadHtml; any other code leaves the earlier
      // value in place.
      case -3:
      case -1:
        this$0.lastBadHtml = htmlForDump;
        break;
    }
  }
}
