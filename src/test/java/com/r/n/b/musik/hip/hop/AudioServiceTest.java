/*
 * Robolectric tests that drive AudioService the way a bound screen does and record the local
 * broadcasts it sends. setUp creates the service, registers its binder so that bindService
 * connects to that same instance, and collects each STATE_CHANGED state and TRACK_CHANGED index
 * into two lists. Each test then starts playback through play or onStartCommand and compares those
 * lists with the expected order. Time moves only when the main looper is advanced: idle runs the
 * tasks due now, and play's loop moves the clock past one clip length for each track that should
 * end.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** AudioService bound as a screen binds it, playing a playlist under each shuffle and repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length every clip reports through the shadow MediaPlayer; play advances the clock by this
     * plus 10 ms per track, so each track's completion falls inside one step.
     */
    private static final int CLIP_MILLIS = 1000;

    private Application app;
    private AudioService service;
    /**
     * State extras in arrival order, e.g. Preparing then Playing for each track started.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Track indexes in arrival order, with -1 for a TRACK_CHANGED that lacks the index extra.
     */
    private final List<Integer> tracks = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives every data source a length of CLIP_MILLIS and a preparation delay of 0, so no clip
        // needs a real file or network.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
        // Built here rather than by the binding, so the test holds the instance it later compares
        // with the bound one.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // Without this binder registration, bindService would not connect this instance to the
        // connection below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), created.onBind(null));
        app.bindService(new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The connection is delivered through the main looper, so service stays
                        // null until idle() runs in setUp.
                        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
        filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
        // With DEFAULT in the filter, broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Given the filter, any action that does not end in STATE_CHANGED is
                // TRACK_CHANGED.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE"));
                } else {
                    tracks.add(intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", -1));
                }
            }
        }, filter);
        idle();
        // Confirms that the binding handed back the instance created above.
        assertSame(created, service);
    }

    /**
     * Runs the main-looper tasks due at the current time without moving the clock forward.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Three tracks: two assets and a third of type file on a local URL, with empty descriptions;
     * the playlist starts at currentIndex.
     */
    private Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode, int currentIndex) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.r.n.b.musik.hip.hop.Audio501626", "test");
        builder.currentIndex = currentIndex;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[] {"clip1.wav", "clip2.wav", "http://127.0.0.1:1/three.wav"},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "file"}).build();
    }

    /** Sends the screen's PLAY intent for a track, then lets the given number of tracks play to their end. */
    private void play(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode, int index, int tracksToEnd) {
        service.setPlaylist(playlist(shuffleMode, repeatMode, index));
        service.startIndex = 0;
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index)
                .putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0), 0, 1);
        // Lets preparation and the first TRACK_CHANGED run before any clip time passes.
        idle();
        for (int i = 0; i < tracksToEnd; i++) {
            // Each 1010 ms step should end one track, so tracksToEnd completions are reached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MILLIS + 10));
        }
    }

    @Test
    public void playsInOrderAndStopsAfterTheLastTrack() {
        // Three steps end tracks 0, 1 and 2; with repeat OFF the last completion stops playback.
        play(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 0, 3);
        assertEquals(List.of(0, 1, 2), tracks);
        // Each track gives Preparing then Playing, and the end of the last one adds Stopped.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void repeatsOneTrackOrAllTracks() {
        // Starting at 1 with two track ends, ONE_TRACK replays track 1 twice, giving three
        // broadcasts of 1.
        play(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, 1, 2);
        assertEquals(List.of(1, 1, 1), tracks);
        // Only the track list is cleared; the state list keeps growing, which this test does not
        // check.
        tracks.clear();
        // From index 1, three ends wrap 1 to 2 to 0 to 1, and ALL_TRACKS leaves the service still
        // playing.
        play(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 1, 3);
        assertEquals(List.of(1, 2, 0, 1), tracks);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        // The first broadcast is the requested index 2; three distinct values in three broadcasts
        // means each track played exactly once.
        play(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, 2, 3);
        assertEquals(3, tracks.size());
        assertEquals(2, (int) tracks.get(0));
        assertEquals(3, new HashSet<>(tracks).size());
        assertTrue(service.isStopped());
    }

    @Test
    public void pausesResumesAndSkips() {
        // No track is allowed to end, so track 0 stays current and playing.
        play(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 0, 0);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(CLIP_MILLIS, service.getDuration());
        // These intents carry only an action, and each gets the next start id.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        // Pausing keeps the player prepared, so play can resume without preparing again.
        assertTrue(service.isPaused() && service.isPrepared());
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 3);
        assertTrue(service.isPlaying());
        // Idling after each skip lets its TRACK_CHANGED arrive before the next command: 0 to 1,
        // then 2, then back to 1.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 4);
        idle();
        service.onStartCommand(new Intent(service.getNextAction()), 0, 5);
        idle();
        service.onStartCommand(new Intent(service.getPreviousAction()), 0, 6);
        idle();
        assertEquals(List.of(0, 1, 2, 1), tracks);
        assertEquals("Two", service.getCurrentItem().title);
        service.onStartCommand(new Intent(service.getStopAction()), 0, 7);
        assertTrue(service.isStopped());
    }

    @Test
    public void playsAPlaylistItHasNotYetWhenItsManagerLoadsIt() {
        // The load intent the service should start to read Audio501626_playlist.json.
        Intent load = Audio501626_PlaylistManager.createLoadIntent(app, "Audio501626_playlist.json");
        // A PLAY for track 1 of a playlist id the service does not hold, with a PendingIntent that
        // lets it ask the manager to load it.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", 1)
                .putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", "com.r.n.b.musik.hip.hop.Audio501626")
                .putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent started;
        // Skips other started services until the manager's load action appears.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !load.getAction().equals(started.getAction()));
        assertEquals(load.getAction(), started.getAction());
        // The service waits, stopped, until the playlist arrives.
        assertTrue(service.isStopped());

        // The playlist's own currentIndex is 0, yet the service plays index 1 as the earlier PLAY
        // requested.
        AudioService.onPlaylistLoaded(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 0));
        idle();
        assertTrue(service.isPlaying());
        assertEquals(List.of(1), tracks);
    }
}
