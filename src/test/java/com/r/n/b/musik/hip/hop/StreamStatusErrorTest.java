/*
 * Checks, for five screens, that the track info dialog for a live stream row still opens with the
 * row's title when the stream's status page answers HTTP 404. The test points the first live
 * stream row at an empty local ContentServer, opens track info from the context menu, waits for
 * the dialog's title view and compares its text.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The screens whose stream lookup reports to their own callback file: a failed status page still opens the track info. */
public class StreamStatusErrorTest extends ScreenJob {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry pairs the display name that "{0}" puts into the test's name with the screen
        // class it names.
        return Arrays.asList(new Object[] {"Audio501627", Audio501627.class}, new Object[] {"Audio501638", Audio501638.class},
                new Object[] {"Audio501645", Audio501645.class},
                new Object[] {"Audio501647", Audio501647.class}, new Object[] {"Audio501664", Audio501664.class});
    }

    @Test
    public void aFailedStatusPageStillOpensTheTrackInfo() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        int row = 0;
        // This assumes the playlist has a live stream row; the first one found is used.
        while (!adapter.getItem(row).type.isLiveStream()) {
            row++;
        }
        // A server with no files: the status page beside this address answers HTTP 404.
        ContentServer empty = new ContentServer(0, new File[] {Files.createTempDirectory("none").toFile()});
        // Port 0 lets the system pick a free port, which getPort reads back.
        adapter.getItem(row).uri = "http://127.0.0.1:" + empty.getPort() + "/live";
        String title = adapter.getItem(row).title;

        contextMenu(row, R.string.audio_context_menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        empty.stop();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
