package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
final class Audio501636$19 implements Runnable {
	Audio501636$19(final Audio501636 activity) {
		this.activity = activity;
	}
	@Override public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	private final Audio501636 activity;
}
