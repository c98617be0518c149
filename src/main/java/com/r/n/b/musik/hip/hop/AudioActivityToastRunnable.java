/*
 * Closes dialog 3 on Audio501652 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class AudioActivityToastRunnable implements Runnable
{
	final Audio501652 outer;
	
	AudioActivityToastRunnable(final Audio501652 out)
	{
		outer = out;
	}
	
	@Override public final void run()
	{
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
