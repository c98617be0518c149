/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501664$19 implements Runnable
{
	final Audio501664 audio;

	Audio501664$19(Audio501664 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
