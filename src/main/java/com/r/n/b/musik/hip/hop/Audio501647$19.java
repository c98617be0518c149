/*
 * Removes the owner's dialog 3, then shows a long toast saying the track's details could not be
 * fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501647$19 implements Runnable {

	Audio501647$19(Audio501647 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio501647 owner;
}
