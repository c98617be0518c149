/*
 * Opens the track info dialog from a row's context menu and checks its text. For the first row it
 * checks the title and description; for the first live stream row it checks the title and the
 * online status from the status page. dialogText waits for the dialog before each read, and
 * streamRow finds the row to use.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Track info opens a dialog with the track's title and description, and a stream's details from its status page. */
public class TrackInfoJobTest extends ScreenJob {
    /**
     * Waits until the latest dialog is showing and has its title view, then returns the text of
     * the view with the given id.
     */
    private String dialogText(int id) {
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int streamRow() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type.isLiveStream()) {
                return i;
            }
        }
        throw new AssertionError("no stream in the playlist");
    }

    @Test
    public void trackInfoShowsTitleAndDescription() {
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Only the start is checked, so the title view may add text after the row's title.
        assertTrue(dialogText(R.id.title_text).startsWith(rowTitle(0)));
        assertEquals(array("track_descriptions")[0], dialogText(R.id.description_text));
    }

    @Test
    public void streamInfoShowsItsStatusPage() {
        int row = streamRow();
        contextMenu(row, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).startsWith(rowTitle(row)));
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
    }
}
