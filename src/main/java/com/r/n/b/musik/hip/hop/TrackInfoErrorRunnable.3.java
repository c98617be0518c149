/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio501639 outer;

    TrackInfoErrorRunnable(Audio501639 activ) {
        outer = activ;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
