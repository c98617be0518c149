/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501627$19 implements Runnable {
    final Audio501627 activity;

    Audio501627$19(Audio501627 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
