package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;

/** Audio501627's track info for a file shows the file's artist, album and year (its own Audio501627$17). */
public class Audio501627Test extends ScreenJob {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio501627", Audio501627.class});
    }

    @Test
    public void fileInfoShowsItsTags() {
        Audio501627 activity = (Audio501627) screen;
        AudioItem item = ((PlaylistAdapter) recycler().getAdapter()).getItem(3);
        // The host's part: Robolectric's retriever knows the tags that a device would read from the file.
        DataSource source = DataSource.toDataSource(item.uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        contextMenu(3, R.string.audio_context_menu_track_info);
        host.runUntil(() -> activity.showingTrackInfo);
        assertEquals(item.title + " Sox Clips 2026", activity.trackInfoTitle + " " + activity.trackInfoArtist
                + " " + activity.trackInfoAlbum + " " + activity.trackInfoYear);
    }
}
