package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Audio501626_PlaylistManager started with its LOAD, EXPAND and SAVE intents, as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager";
    private static final String EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.";
    private static final String FILE = "Audio501626_playlist.json";

    private Context context;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Audio501626_PlaylistManager.setSharedPlaylist(null);
    }

    private List<String> run(Intent intent) {
        Robolectric.buildIntentService(Audio501626_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction().substring(PREFIX.length() + ".broadcast.".length()));
        }
        broadcasts.clear();
        return actions;
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + ".action." + action, null, context, Audio501626_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio501626/playlist_939981_647135_501626";
        builder.ownerClassName = "com.r.n.b.musik.hip.hop.Audio501626";
        builder.expandMode = null; // kept as the arrays list it, remote playlist file unexpanded
        return builder.fromResources(context, R.array.Audio501626_track_files, R.array.Audio501626_track_titles,
                R.array.Audio501626_track_descriptions, R.array.Audio501626_track_types).build();
    }

    private PlaylistStatus status() {
        return Audio501626_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savesTheSharedPlaylist() {
        Audio501626_PlaylistManager.setSharedPlaylist(screenPlaylist());
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        Playlist saved = screenPlaylist();
        saved.setCurrentIndex(2);
        new Playlist.PlaylistLoader(saved).save(context, FILE);
        assertEquals(List.of("PLAYLIST_LOADED"), run(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio501626_PlaylistManager.getSharedPlaylist();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void aMissingFileIsNotFound() {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(screenPlaylist()).save(context, FILE);
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandsTheRemotePlaylistFileAndSaves() throws Exception {
        ContentServer server = ContentServer.startOnDataPort();
        try {
            // As the screen's expandPlaylist does: an empty playlist that names the screen.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.path = "Audio501626/playlist_939981_647135_501626";
            builder.ownerClassName = "com.r.n.b.musik.hip.hop.Audio501626";
            Audio501626_PlaylistManager.setSharedPlaylist(builder.build());
            Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio501626_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio501626_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio501626_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio501626_track_types);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
            Playlist expanded = Audio501626_PlaylistManager.getSharedPlaylist();
            assertEquals("com.r.n.b.musik.hip.hop.Audio501626", expanded.id);
            assertEquals(5, expanded.size());
            assertEquals("Remote clip one", expanded.getItem(3).title);
            assertEquals("http://127.0.0.1:18501/clip2.wav", expanded.getUri(4));
            assertNotNull(expanded.getItem(4));
            assertEquals(PlaylistStatus.SAVED, status());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
