/*
 * Removes dialog 3 from the given Audio501667 activity and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501667ShowErrorRunnable implements Runnable
{

    Audio501667ShowErrorRunnable(Audio501667 activity)
    {
        this.mAudio501667 = activity;
    }

    @Override
    public final void run()
    {
        mAudio501667.removeDialog(3);
        Toast.makeText(mAudio501667,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
              .show();
    }
    
    final Audio501667 mAudio501667;
}
