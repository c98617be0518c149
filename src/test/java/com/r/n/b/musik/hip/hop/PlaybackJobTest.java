/*
 * Drives the player from the screen's views and checks AudioService's state after each action. A
 * tap on a row plays it, highlights the row and shows the service's now-playing text. The pause
 * and play buttons switch the state, next and previous move between rows 0 and 1, and the seek
 * bar's listener seeks the service.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;

/** The player: a tap plays the track; pause and play; next and previous; the seek bar seeks. */
public class PlaybackJobTest extends ScreenJob {
    @Test
    public void tapPlaysTheTrack() {
        tapRow(0);
        // Host runs the start command the tap sends, so the state is already Playing here.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(rowTitle(0), host.audioService.getCurrentItem().title);
        assertEquals(host.audioService.getNowPlayingText(), shownTitle());
        // The playing row is shown activated.
        assertTrue(row(0).isActivated());
    }

    @Test
    public void pauseAndPlay() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void nextAndPrevious() {
        tapRow(0);
        click(R.id.next);
        assertEquals(rowTitle(1), host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(rowTitle(0), host.audioService.getCurrentItem().title);
    }

    @Test
    public void seekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 65000 ms
        // lies within Host's 180000 ms clip length.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
        // Running the host delivers the seek command to the service before the position is read.
        host.run();
        assertEquals(65_000, host.audioService.getCurrentPosition());
    }
}
