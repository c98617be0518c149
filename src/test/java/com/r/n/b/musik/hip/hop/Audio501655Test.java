/*
 * Finds the first file row, makes the retriever throw for that file's address, opens track info
 * from the context menu and waits for the dialog, which must still show the row's title and
 * description.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;

/**
 * Audio501655 only: its file lookup fills the track info from the tags it reads; a file whose tags
 * cannot be read still shows its track info, with the track's own title and description.
 */
public class Audio501655Test extends ScreenJob {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio501655", Audio501655.class});
    }

    @Test
    public void aFileWhoseTagsCannotBeReadShowsItsTitle() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        int row = 0;
        // The playlist must hold at least one FILE row for this scan to stop on it.
        while (adapter.getItem(row).type != AudioItem.Type.FILE) {
            row++;
        }
        // Registered under the item's address, so only this row's lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(adapter.getItem(row).uri),
                new IllegalArgumentException("unreadable"));

        contextMenu(row, R.string.audio_context_menu_track_info);
        // Checking for title_text waits for the track-info dialog itself rather than any other
        // dialog that may be showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // startsWith lets the title view hold more text after the row's title.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(rowTitle(row)));
        assertEquals(adapter.getItem(row).description,
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
