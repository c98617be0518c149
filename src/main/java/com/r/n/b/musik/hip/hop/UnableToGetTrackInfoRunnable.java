package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that the track info could
 * not be obtained.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    /**
     * The activity that shows the message.
     */
    private final Audio501653 mOwner;

    /**
     * Constructor.
     *
     * @param owner The activity that shows the message.
     */
    UnableToGetTrackInfoRunnable(Audio501653 owner) {
        mOwner = owner;
    }

    @Override
    public final void run() {
        // Toast.makeText() needs a thread with a Looper, so this must be run on the UI thread.
        mOwner.removeDialog(3);
        Toast.makeText(mOwner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
