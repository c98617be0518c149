/*
 * Runs each of twelve playlist manager IntentServices directly with the intents a screen sends,
 * and checks the broadcasts it returns, its status and the shared playlist it reads or fills. Each
 * parameter row gives the number that builds the class name, action prefix and file name, plus the
 * manager's static setter, getter and status reader. setUp clears that shared playlist and records
 * every broadcast under the manager's prefix; run handles one intent on the test thread, and
 * broadcastActions returns the action suffixes received since its last call. The expand tests
 * start a ContentServer that serves the remote playlist file.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each playlist manager started with its LOAD, EXPAND and SAVE intents, as the screen sends them:
 * Audio501626's, Audio501653's, Audio501667's and the nine whose screens are not in the first commit.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys share one prefix for every manager, while the action prefix carries the
     * manager's number.
     */
    private static final String EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.";

    /**
     * Each run is named after its manager class, e.g. Audio501629_PlaylistManager.
     */
    @Parameters(name = "Audio{0}_PlaylistManager")
    public static List<Object[]> managers() {
        return Arrays.asList(
                row("501626", Audio501626_PlaylistManager::setSharedPlaylist, Audio501626_PlaylistManager::getSharedPlaylist, Audio501626_PlaylistManager::getStatus),
                row("501629", Audio501629_PlaylistManager::setCurrentPlaylist, Audio501629_PlaylistManager::getCurrentPlaylist, Audio501629_PlaylistManager::readStatus),
                row("501631", Audio501631_PlaylistManager::setCurrentPlaylist, Audio501631_PlaylistManager::getCurrentPlaylist, Audio501631_PlaylistManager::getStatus),
                row("501634", Audio501634_PlaylistManager::setCurrentPlaylist, Audio501634_PlaylistManager::getCurrentPlaylist, Audio501634_PlaylistManager::readStatus),
                row("501643", Audio501643_PlaylistManager::setCurrentPlaylist, Audio501643_PlaylistManager::getCurrentPlaylist, Audio501643_PlaylistManager::readStatus),
                row("501651", Audio501651_PlaylistManager::setCurrentPlaylist, Audio501651_PlaylistManager::getCurrentPlaylist, Audio501651_PlaylistManager::getStatus),
                row("501653", Audio501653_PlaylistManager::setCurrentPlaylist, Audio501653_PlaylistManager::getCurrentPlaylist, Audio501653_PlaylistManager::getStatus),
                row("501658", Audio501658_PlaylistManager::setSharedPlaylist, Audio501658_PlaylistManager::getSharedPlaylist, Audio501658_PlaylistManager::readStatus),
                row("501661", Audio501661_PlaylistManager::setCurrentPlaylist, Audio501661_PlaylistManager::getCurrentPlaylist, Audio501661_PlaylistManager::loadStatus),
                row("501662", Audio501662_PlaylistManager::setCurrentPlaylist, Audio501662_PlaylistManager::getCurrentPlaylist, Audio501662_PlaylistManager::readStatus),
                row("501667", Audio501667_PlaylistManager::setCurrentPlaylist, Audio501667_PlaylistManager::getCurrentPlaylist, Audio501667_PlaylistManager::readStatus),
                row("501668", Audio501668_PlaylistManager::setCurrentPlaylist, Audio501668_PlaylistManager::getCurrentPlaylist, Audio501668_PlaylistManager::getStatus));
    }

    /**
     * Packs the values in the order the constructor takes them.
     */
    private static Object[] row(String number, Consumer<Playlist> setShared, Supplier<Playlist> getShared,
            Function<ContextWrapper, PlaylistStatus> getStatus) {
        return new Object[] {number, setShared, getShared, getStatus};
    }

    private final String PREFIX;
    private final String FILE;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setShared;
    private final Supplier<Playlist> getShared;
    private final Function<ContextWrapper, PlaylistStatus> getStatus;
    private Context context;
    /**
     * Broadcasts received since the last broadcastActions call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String number, Consumer<Playlist> setShared, Supplier<Playlist> getShared,
            Function<ContextWrapper, PlaylistStatus> getStatus) throws ClassNotFoundException {
        // e.g. number 501629 gives com.r.n.b.musik.hip.hop.Audio501629.PlaylistManager and the
        // file Audio501629_playlist.json.
        PREFIX = "com.r.n.b.musik.hip.hop.Audio" + number + ".PlaylistManager";
        FILE = "Audio" + number + "_playlist.json";
        // Throws ClassNotFoundException when no class has that name, and ClassCastException when
        // the class is not an IntentService.
        manager = Class.forName("com.r.n.b.musik.hip.hop.Audio" + number + "_PlaylistManager").asSubclass(IntentService.class);
        this.setShared = setShared;
        this.getShared = getShared;
        this.getStatus = getStatus;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The five replies a manager can send, each under this manager's prefix.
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
        // The shared playlist is static state, so it is reset before each test.
        setShared.accept(null);
    }

    private List<String> run(Intent intent) {
        // create then handleIntent runs the manager's intent handling at once on the test thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        return broadcastActions();
    }

    private List<String> broadcastActions() {
        // Local broadcasts are delivered through the main looper, so it must idle before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the prefix and .broadcast., e.g. a full PLAYLIST_SAVED action becomes
            // PLAYLIST_SAVED.
            actions.add(broadcast.getAction().substring(PREFIX.length() + ".broadcast.".length()));
        }
        // Cleared so the next call returns only later broadcasts.
        broadcasts.clear();
        return actions;
    }

    private Intent intent(String action) {
        // Every intent names the manager's file, so each test reads and writes the same file.
        return new Intent(PREFIX + ".action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Playlist screenPlaylist() {
        // All managers get Audio501626's playlist built from its resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio501626/playlist_939981_647135_501626";
        builder.ownerClassName = "com.r.n.b.musik.hip.hop.Audio501626";
        builder.expandMode = null; // kept as the arrays list it, remote playlist file unexpanded
        return builder.fromResources(context, R.array.Audio501626_track_files, R.array.Audio501626_track_titles,
                R.array.Audio501626_track_descriptions, R.array.Audio501626_track_types).build();
    }

    private PlaylistStatus status() {
        return getStatus.apply(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savesTheSharedPlaylist() {
        setShared.accept(screenPlaylist());
        // SAVE writes the shared playlist and replies with one PLAYLIST_SAVED.
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        Playlist saved = screenPlaylist();
        // A current index of 2 must survive the save and load.
        saved.setCurrentIndex(2);
        new Playlist.PlaylistLoader(saved).save(context, FILE);
        assertEquals(List.of("PLAYLIST_LOADED"), run(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = getShared.get();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void aMissingFileIsNotFound() {
        // With no file, LOAD replies PLAYLIST_NOT_LOADED and records NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
        // A lone brace is not a valid playlist, so the status is ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{".getBytes());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(screenPlaylist()).save(context, FILE);
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed below.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnce() {
        setShared.accept(screenPlaylist());
        // The service is created but its EXPAND is not yet handled, so the CANCEL sent through
        // onStartCommand arrives first.
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent("EXPAND")).create();
        service.get().onStartCommand(intent("CANCEL"), 0, 1);
        service.handleIntent();
        // The cancelled expand gives exactly one ERROR broadcast.
        assertEquals(List.of("ERROR"), broadcastActions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /** As the screen's expandPlaylist does: an empty playlist that names the screen, expanded from its arrays. */
    private Intent expandIntent() {
        // The playlist names the screen but holds no tracks; the expand fills it from the arrays
        // whose ids it passes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio501626/playlist_939981_647135_501626";
        builder.ownerClassName = "com.r.n.b.musik.hip.hop.Audio501626";
        setShared.accept(builder.build());
        // Resource ids of the four arrays are sent instead of the arrays' contents.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio501626_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio501626_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio501626_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio501626_track_types);
    }

    @Test
    public void anExpandPlaysTheTrackThePlayerWaitsFor() throws Exception {
        // Every clip reports 1000 ms, so the player can prepare the expanded track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Asks for index 4 of a playlist the player lacks; with five tracks after expanding, index
        // 4 is the second remote clip.
        player.onStartCommand(new Intent(player.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", 4)
                .putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", "com.r.n.b.musik.hip.hop.Audio501626")
                .putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, intent("LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // May return null, hence the null check before stopping it.
        ContentServer server = ContentServer.startOnDataPort();
        try {
            assertEquals(List.of("PLAYLIST_EXPANDED"), run(expandIntent()));
            // The expand's result reaches the waiting player, which starts playing.
            assertTrue(player.isPlaying());
            assertEquals("Remote clip two", player.getPlaylist().getItem(4).title);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    @Test
    public void expandsTheRemotePlaylistFileAndSaves() throws Exception {
        ContentServer server = ContentServer.startOnDataPort();
        try {
            // SAVE_AFTER_EXPANDING adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
            Intent expand = expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
            Playlist expanded = getShared.get();
            assertEquals("com.r.n.b.musik.hip.hop.Audio501626", expanded.id);
            // The resource arrays give three tracks, and the remote file adds indexes 3 and 4.
            assertEquals(5, expanded.size());
            assertEquals("Remote clip one", expanded.getItem(3).title);
            // The remote track's URI points at the local server's port.
            assertEquals("http://127.0.0.1:18501/clip2.wav", expanded.getUri(4));
            assertNotNull(expanded.getItem(4));
            // After saving, the status is SAVED rather than the status the expand alone leaves.
            assertEquals(PlaylistStatus.SAVED, status());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
