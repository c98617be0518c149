/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class TrackInfoErrorAction implements Runnable {
	
	final Audio501662 owner;
	
	TrackInfoErrorAction(Audio501662 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		
		this.owner.removeDialog(3);
		
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
