/*
 * Closes dialog 3 of the owning Audio501650 and shows a toast saying track info could not be
 * fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501650ErrorRunnable implements Runnable {
	final Audio501650 owner;

	Audio501650ErrorRunnable(Audio501650 a) {
		owner = a;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
