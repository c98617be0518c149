package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collections;
import java.util.List;

/** Audio501630 keeps a stream in lastBadHtml only when its status page is bad, so a good stream is looked up every time. */
public class Audio501630Test extends ScreenJob {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio501630", Audio501630.class});
    }

    @Test
    public void streamDetailsShowOnEveryLookup() {
        Audio501630 activity = (Audio501630) screen;
        for (int lookup = 0; lookup < 2; lookup++) {
            activity.showingTrackInfo = false;
            contextMenu(2, R.string.audio_context_menu_track_info);
            host.runUntil(() -> activity.showingTrackInfo);
            assertTrue(activity.infoShoutcast.contains(screen.getString(R.string.metadata_status_online)));
        }
    }
}
