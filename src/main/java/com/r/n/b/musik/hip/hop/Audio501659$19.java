/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501659$19 implements Runnable
{
	
	final Audio501659 this$0;
	
	@Override
	public final void run() {
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
	Audio501659$19(Audio501659 audio501659) {
		this$0 = audio501659;
	}
}
