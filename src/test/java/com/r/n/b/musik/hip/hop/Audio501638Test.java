/*
 * Opens Audio501638, shows dialog 3 with no item chosen, and expects the error toast.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The branch only Audio501638 has: the track-info wait with no track to look up says so. */
@RunWith(RobolectricTestRunner.class)
public class Audio501638Test {
    @Test
    public void trackInfoWaitWithoutItemToastsTheError() {
        Host host = new Host();
        ActivityController<Audio501638> controller = host.open(Audio501638.class);
        Activity screen = controller.get();
        screen.showDialog(3);
        host.run();
        // Only the latest toast is checked, so any later toast would replace the error text.
        assertEquals(screen.getString(R.string.error_getting_item_info), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        host.close();
    }
}
