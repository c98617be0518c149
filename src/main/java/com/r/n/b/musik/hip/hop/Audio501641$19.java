/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501641$19 implements Runnable {
    final Audio501641 activity;

    Audio501641$19(Audio501641 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
