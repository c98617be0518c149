/*
 * Runs AssetMetadataTask on a real asset descriptor, with Robolectric's retriever shadow loaded
 * with four tags, and checks that the callback receives all of them.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetMetadataTaskTest {
    private TrackInfo info;

    @Test
    public void readsTheTagsOfAnAssetClip() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/clip1.wav");
        // The host's part: Robolectric's retriever knows the tags that a device would read from the file.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The tags are registered under the descriptor, start offset and length together, the
        // source the retriever is expected to be given for this asset.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // get() blocks until the background work is done, but the callback is posted to the main
        // looper, so the idle below is what delivers onTrackInfo.
        new AssetMetadataTask(new DialogCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                info = trackInfo;
            }
        }).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Joined into one string so a single failure shows all four tags at once.
        assertEquals("Tone Sox Clips 2026", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }
}
