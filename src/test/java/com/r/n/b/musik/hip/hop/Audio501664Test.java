package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Audio501664 only: its stream callback ($16) remembers a stream whose status page answers with
 * an HTTP error, and the next track info of that stream opens at once, without stream details.
 */
public class Audio501664Test extends ScreenJob {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio501664", Audio501664.class});
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        int row = 0;
        while (!adapter.getItem(row).type.isLiveStream()) {
            row++;
        }
        // A server with no files: the status page beside this address answers HTTP 404.
        ContentServer empty = new ContentServer(0, new File[] {Files.createTempDirectory("none").toFile()});
        String address = "http://127.0.0.1:" + empty.getPort() + "/live";
        adapter.getItem(row).uri = address;
        Audio501664 audio = (Audio501664) screen;

        contextMenu(row, R.string.audio_context_menu_track_info);
        host.runUntil(() -> address.equals(audio.lastBadHtml));
        assertEquals(address, audio.lastBadHtml);
        ShadowDialog.getLatestDialog().cancel();
        host.run();

        contextMenu(row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(audio.showingTrackInfo);
        assertFalse(dialog.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
        empty.stop();
    }
}
