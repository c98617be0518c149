/*
 * Runnable that removes dialog 3 and shows a long toast, since duration 1 equals
 * Toast.LENGTH_LONG, saying track info could not be obtained.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501646$19 implements Runnable
{
    final Audio501646 this$0;
    
    Audio501646$19(final Audio501646 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
