/*
 * Closes dialog 3 and shows a toast saying track info could not be loaded, using the activity as
 * the context.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final
class Audio501633$19
  implements Runnable {
    final Audio501633 outer;

    Audio501633$19(Audio501633 audio51633) {
	super();
	outer = audio51633;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	// The duration 1 is Toast.LENGTH_LONG.
	Toast.makeText(outer,
			 R.string.unable_to_get_track_info, 1).show();
    }
}
