/*
 * Runnable that closes dialog 3 on the outer screen and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501644$19 implements Runnable {
	final Audio501644 outer;

	 Audio501644$19(final Audio501644 runnable) {
	 outer = runnable;
	}
		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
		}
	}
