/*
 * For each of four screens, finds the first row whose item is a FILE track and gives Robolectric's
 * metadata retriever four tags for that track's URI. It then opens the row's track info from its
 * context menu and checks that the dialog shows exactly those tags. The wait for the dialog polls
 * the host, so background work that reads the tags can finish first.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** The screens whose track info shows a file track's own tags: title, artist, album and year. */
public class FileTagsJobTest extends ScreenJob {
    /**
     * Each run is named by the first element of its row, the screen's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row pairs a screen's name with its activity class.
        return Arrays.asList(new Object[] {"Audio501633", Audio501633.class}, new Object[] {"Audio501646", Audio501646.class},
                new Object[] {"Audio501648", Audio501648.class}, new Object[] {"Audio501652", Audio501652.class});
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        // Scans from the top and takes the first FILE row, e.g. row 2 if rows 0 and 1 are assets.
        int row = 0;
        while (adapter.getItem(row).type != AudioItem.Type.FILE) {
            row++;
        }
        // The host's part: the retriever knows the tags that a device would read from the file.
        DataSource source = DataSource.toDataSource(adapter.getItem(row).uri);
        // Tags are keyed by a DataSource built from the item's URI, so the retriever sees them
        // only when it is set with that same URI.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        contextMenu(row, R.string.audio_context_menu_track_info);
        // Waits until the latest dialog has the artist view and is showing, so a dialog that is
        // not yet filled in is not read.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joining the four texts with spaces lets one assertion check all of them in order.
        assertEquals("Tone Sox Clips 2026", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text)
                + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text));
    }
}
