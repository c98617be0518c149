/*
 * Removes dialog 3 on the outer Audio501655 and shows a toast saying track info could not be
 * obtained.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501655$19 implements Runnable {
    final Audio501655 outer;

    Audio501655$19(Audio501655 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
