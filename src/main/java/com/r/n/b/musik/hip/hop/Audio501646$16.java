/*
 * Listener for a track lookup started for one AudioItem; it records file-path codes on the outer
 * Audio501646 and hands the result to showTrackInfo.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501646$16 implements Listener.ResultListener
{
    final Audio501646 this$0;
    final AudioItem val$item;
    
    Audio501646$16(final Audio501646 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onFilePath(final String value, final int n) {
        // Codes -1 and -3 store the value in lastBadHtml; every other code is ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = value;
            }
            default: {}
        }
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }
}
