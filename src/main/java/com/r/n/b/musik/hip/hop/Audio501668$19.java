/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501668$19 
implements Runnable {
	
	final Audio501668 owner;
	
	Audio501668$19(Audio501668 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
