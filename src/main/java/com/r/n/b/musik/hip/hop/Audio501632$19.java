/*
 * Removes dialog 3 and shows a toast on the Audio501632 context saying the track info could not be
 * fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501632$19 implements Runnable {
    final Audio501632 this$0;

    Audio501632$19(Audio501632 audio501632) {
        this$0 = audio501632;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
