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

import java.util.Collections;
import java.util.List;

/** Audio501633 alone shows a file's own tags in its track info (the others show only title and description). */
public class Audio501633TrackInfoTest extends ScreenJob {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio501633", Audio501633.class});
    }

    @Test
    public void fileInfoShowsTheFileTags() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        int row = 0;
        while (adapter.getItem(row).isAsset() || adapter.getItem(row).type.isLiveStream()) {
            row++;
        }
        // The host's part: Robolectric's retriever knows the tags that a device would read from the file.
        DataSource source = DataSource.toDataSource(adapter.getItem(row).uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        contextMenu(row, R.string.audio_context_menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Sox Clips 2026", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text)
                + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
