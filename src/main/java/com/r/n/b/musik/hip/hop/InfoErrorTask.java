/*
 * Dismisses dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class InfoErrorTask implements Runnable {
	
	final Audio501637 owner;
	
	InfoErrorTask(Audio501637 owner) {
		this.owner = owner;
	}
	
	@Override
	final public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
