/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501643$19 implements Runnable {

    final Audio501643             owner_19;

    Audio501643$19(final Audio501643 owner)
    {
        this.owner_19 = owner;
    }

    @Override
    public final void run()
    {
        this.owner_19.removeDialog(3);
        Toast.makeText(this.owner_19, R.string.unable_to_get_track_info, 1).show();
    }

}
