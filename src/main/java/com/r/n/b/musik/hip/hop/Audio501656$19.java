/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501656$19 implements Runnable {
	final Audio501656 outer;

	Audio501656$19(final Audio501656 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
