/*
 * Callback for an info fetch on one AudioItem. A result is passed with that item to
 * Audio501648.access$3300, and an error with code -3 or -1 stores its text in lastBadHtml on the
 * owning Audio501648.
 */
package com.r.n.b.musik.hip.hop;

final class Audio501648$16 implements InfoFetcher.ResultListener {
    final Audio501648 this$0;
    final AudioItem val$a;

    Audio501648$16(final Audio501648 audio501648, final AudioItem item) {
        this$0 = audio501648;
        val$a = item;
    }

    @Override
    public final void onResult(final InfoResult result) {
        Audio501648.access$3300(this$0, val$a, result);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only these error codes keep the returned text.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
