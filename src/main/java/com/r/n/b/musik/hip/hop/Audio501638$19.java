/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501638$19
	implements Runnable
{
	final Audio501638 player;

	Audio501638$19(Audio501638 plainplayer)
	{
		player = plainplayer;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
