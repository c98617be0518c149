/*
 * Closes the loading dialog and shows a long toast saying that track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501634$19 implements Runnable {
	Audio501634$19(final Audio501634 adapter) {
		super();
		owner = adapter;
	}
	final Audio501634 owner;
	@Override
	public final void run() {
		// track info loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
