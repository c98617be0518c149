/*
 * Closes dialog 3 and shows a long toast, with the owner as context, saying the track info could
 * not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio501635 owner;

	TrackInfoErrorTask(Audio501635 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
