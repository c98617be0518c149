/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501648$19 implements Runnable {
    final Audio501648 this$0;

    Audio501648$19(final Audio501648 audio501648) {
        this$0 = audio501648;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
