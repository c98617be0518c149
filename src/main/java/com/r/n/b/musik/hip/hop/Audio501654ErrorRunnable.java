/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501654ErrorRunnable implements Runnable {
	final Audio501654 owner;
	
	Audio501654ErrorRunnable(Audio501654 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
