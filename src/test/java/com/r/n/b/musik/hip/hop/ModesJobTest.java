/*
 * Checks, from toast texts, that the shuffle indicator toggles and the repeat indicator cycles
 * OFF, one track, all tracks, and that the chosen mode survives restart(). A second shuffle click
 * after the restart shows off, proving on was kept. Repeat continues from one track to all tracks,
 * and the service reports ONE_TRACK after a tap following the restart.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Shuffle toggles and repeat cycles OFF, one track, all tracks; both are kept across a restart. */
public class ModesJobTest extends ScreenJob {
    @Test
    public void shuffleToggleIsKept() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The click below reports shuffle off only if the restarted screen kept shuffle on.
        restart();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesAndIsKept() {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        restart();
        // Starting a track first means the service's repeat mode is read after the restarted
        // screen has handed over its playlist.
        tapRow(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        // From one track the next click goes to all tracks, then to off.
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }
}
