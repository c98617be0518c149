/*
 * Closes dialog 3 of an Audio501661 instance and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.r.n.b.musik.hip.hop;

import android.widget.Toast;

final class Audio501661$19
implements Runnable {
  final Audio501661 this$0;

  Audio501661$19(Audio501661 audio501661) {
    this$0 = audio501661;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
