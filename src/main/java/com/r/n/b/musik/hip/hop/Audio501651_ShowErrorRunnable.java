/*
 * Runnable that removes dialog 3 on the Audio501651 and shows a long toast about failing to get
 * track info; both are UI calls, so it belongs on the main thread.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501651_ShowErrorRunnable implements Runnable {
    final Audio501651 audio;

    Audio501651_ShowErrorRunnable(Audio501651 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismiss the dialog shown while fetching track info
        audio.removeDialog(3);

        Toast.makeText(audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
