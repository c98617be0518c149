/*
 * For each screen, shares once through the options menu after playing row 0, and once through row
 * 1's context menu. Each share must start an ACTION_SEND whose text contains that row's title.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Share what is playing (options menu) and share a track (context menu): an ACTION_SEND text. */
public class ShareJobTest extends ScreenJob {
    private String sentText() {
        // Takes the next started activity from the shadow's queue, so each call uses up one
        // started intent.
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareWhatIsPlaying() {
        tapRow(0);
        clickMenu(R.id.share);
        assertTrue(sentText().contains(rowTitle(0)));
    }

    @Test
    public void shareATrack() {
        contextMenu(1, R.string.audio_context_menu_share);
        assertTrue(sentText().contains(rowTitle(1)));
    }
}
