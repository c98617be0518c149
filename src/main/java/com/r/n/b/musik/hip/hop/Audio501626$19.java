/*
 * Failure path of a track info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501626$19 implements Runnable {

	private final Audio501626 activity;

	Audio501626$19(Audio501626 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
