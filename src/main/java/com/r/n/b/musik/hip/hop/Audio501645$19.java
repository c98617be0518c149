package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501645$19
    implements Runnable
{

    final Audio501645 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is dismissed first so the toast is not shown under it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio501645$19(Audio501645 audio501645)
    {
        outer = audio501645;
    }
}
