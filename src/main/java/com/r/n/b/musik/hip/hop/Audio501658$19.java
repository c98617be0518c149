/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501658$19 implements Runnable {
	final Audio501658 this$0;
	
	Audio501658$19(Audio501658 audio501657) {
		this.this$0 = audio501657;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
