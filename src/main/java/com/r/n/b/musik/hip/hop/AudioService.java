/*
 * Plays one Playlist at a time on a single MediaPlayer, handled on the main thread. Started
 * intents pick the action. PLAY resumes a paused track or starts a track; when the screen names a
 * playlist the service does not hold, PLAY fires the screen's load PendingIntent and parks the
 * request until a manager calls onPlaylistLoaded or onPlaylistExpanded. Every state change goes
 * through setState, which mirrors it into the playlist, broadcasts it, starts or stops the
 * position ticker and refreshes the notification. A finished track advances through Playlist.next.
 */
package com.r.n.b.musik.hip.hop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a Playlist with android.media.MediaPlayer. Screens bind to it (action START) and drive it
 * with started intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); it reports through local broadcasts
 * and keeps a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared; Stopped is also the state after any failure.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PACKAGE = "com.r.n.b.musik.hip.hop";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /**
     * One notification id is used for both the foreground and the paused notification, so each
     * replaces the other.
     */
    private static final int NOTIFICATION_ID = 501600;
    private static final String CHANNEL_ID = "playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static calls. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Where the next prepared track starts, in milliseconds; used once, then back to 0. */
    public int startIndex = 0;

    /**
     * Every PLAY that waits for a playlist sets this to true; setAutoResume can clear it, so the
     * arrival only installs the playlist without starting a track.
     */
    private boolean autoResume = false;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private MediaPlayer player;
    /** A PLAY request for a playlist the service does not hold yet: its id and track. */
    private String pendingPlaylistId;
    /**
     * Set back to -1 when the awaited playlist arrives.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every POSITION_INTERVAL_MILLIS only while Playing. setState and releasePlayer
     * remove any pending post before posting again, so only one chain of ticks runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    // --------------------------------------------------------------
    // Playlist managers
    // --------------------------------------------------------------

    /** A manager loaded a playlist: a PLAY request waiting for it now plays. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        deliver(playlist);
    }

    /** A manager expanded a playlist: a PLAY request waiting for it now plays. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        deliver(playlist);
    }

    /**
     * A null playlist, or no running service, drops the call, and the parked request keeps
     * waiting.
     */
    private static void deliver(final Playlist playlist) {
        final AudioService service = running.get();
        if (service != null && playlist != null) {
            // Managers call from their worker thread; the player lives on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    private void playlistArrived(Playlist arrived) {
        // A playlist with another id, or one that arrives while nothing is pending, is ignored, so
        // loads that PLAY did not ask for do not replace the current playlist.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)) {
            setPlaylist(arrived);
            // The pending fields are cleared before playing, so a second delivery of the same
            // playlist does nothing.
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            if (autoResume) {
                play(index);
            }
        }
    }

    // --------------------------------------------------------------
    // Service
    // --------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set only here, so static deliveries reach a created service; the weak reference does not
        // keep that service alive.
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The player type is clamped into PlayerType's range: with N types, a value above N-1
        // becomes N-1 and a negative value becomes 0.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            playerType = PlayerType.values()[Math.max(0, Math.min(type, PlayerType.values().length - 1))];
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        // START_NOT_STICKY: after the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the ticker and frees the player before clearing the static reference; the
        // reference is cleared only if no newer instance has replaced it.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without PLAYLIST_ID, or for the playlist already held, skips loading.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The screen's playlist is not here: ask its manager to load it and play on arrival.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped and nothing plays.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoResume = true;
                try {
                    // If the PendingIntent is cancelled, the pending id is cleared and an error
                    // with the intent's title is broadcast; playlistArrived ignores
                    // pendingTrackIndex while no id is pending.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(intent.getStringExtra(EXTRA_TITLE));
                }
            }
            return;
        }
        // Resumes only when paused and the request names no track (-1), or names the current index
        // whose item is still the one loaded. For example, paused on index 2, PLAY with 2 resumes
        // and PLAY with 3 starts track 3.
        if (state == PlaybackState.Paused && (index < 0 || (playlist != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())))) {
            resume();
        } else {
            // -1 means the playlist's current index; with no playlist, play(-1) stops.
            play(index < 0 && playlist != null ? playlist.getCurrentIndex() : index);
        }
    }

    // --------------------------------------------------------------
    // Playback
    // --------------------------------------------------------------

    /** Starts the playlist's track at index (from startIndex milliseconds). */
    void play(int index) {
        // No playlist or an invalid index stops playback instead of throwing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released first, and its later callbacks no longer match player, so
        // they are ignored.
        releasePlayer();
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the track-changed and now-playing broadcasts, so
        // getNowPlayingText already sees a state other than Stopped and returns the new title.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_TRACK_INDEX, index));
        sendNowPlayingText();
        try {
            if (currentItem.isAsset()) {
                // Asset items are opened relative to the playlist's folder in the assets.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor after setDataSource, so it is
                    // closed at once.
                    descriptor.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad URI or an illegal state releases the player, broadcasts
            // Stopped and sends an error message.
            fail(currentItem.title);
        }
    }

    public void pause() {
        // Pause acts only while Playing; a pause during Preparing is ignored, so the track still
        // starts once it is prepared.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (player != null) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    public void stop() {
        releasePlayer();
        // Stopping while already stopped sends no broadcasts.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        // A negative index from next or previous leaves playback as it is.
        int index = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        if (index >= 0) {
            play(index);
        }
    }

    public void seekTo(int position) {
        // Seeking applies only to a loaded track, and the new position is broadcast at once
        // instead of on the next tick.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            sendPosition();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mediaPlayer != player) {
            return;
        }
        // startIndex is used by the first prepared track and then reset, so later tracks start at
        // 0.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
            startIndex = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || playlist == null) {
            return;
        }
        // COMPLETED tells the playlist why it advances; a negative result stops playback.
        int index = playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (index >= 0) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail(currentItem != null ? currentItem.title : null);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String title) {
        releasePlayer();
        // Broadcasts Stopped even when already stopped, before the error message.
        setState(PlaybackState.Stopped);
        sendError(title);
    }

    private void releasePlayer() {
        // The ticker is removed first, so it cannot read a released player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // --------------------------------------------------------------
    // State and broadcasts
    // --------------------------------------------------------------

    private void setState(PlaybackState newState) {
        state = newState;
        // Keeps playlist.playerState equal to state; setPlaylist copies the state into a newly set
        // playlist.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
        // Posting the ticker right away sends a position as soon as playback starts.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        updateNotification();
    }

    private void sendPosition() {
        // getCurrentPosition is -1 without a loaded track; it is clamped, so receivers get 0.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_SEEK_POSITION, Math.max(0, getCurrentPosition())));
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void sendError(String title) {
        // For example, the title "Intro" gives "Unable to play Intro", and a null or empty title
        // gives "Unable to play".
        String message = "Unable to play" + (title != null && title.length() > 0 ? " " + title : "");
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Stopped takes the service out of the foreground and removes the notification.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; this channel is created once, at low
        // importance.
        if (Build.VERSION.SDK_INT >= 26 && manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing here, so only Paused shows the Play action and a
        // notification that can be dismissed.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.name : "")
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, "Previous", serviceIntent(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, "Next", serviceIntent(ACTION_NEXT));
        // An empty id gives a notification that does nothing when tapped.
        if (playlist != null && playlist.id.length() > 0) {
            // The playlist's id is the class name of the screen that shows it.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // While playing, the service stays in the foreground. When paused it leaves the foreground
        // but keeps the notification, which is then posted through notify.
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            stopForeground(false);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    private PendingIntent serviceIntent(String action) {
        // The action's hash serves as the request code; FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent for the same action.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // --------------------------------------------------------------
    // What screens read and set
    // --------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; a track that is playing goes on playing. */
    public void setPlaylist(Playlist playlist) {
        // The player and currentItem are left as they are; only the new playlist's playerState is
        // set to the current state.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Whether a playlist that a manager delivers for a waiting PLAY request starts at once. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        // Preparing counts as not prepared, so position and duration read as -1 and 0 until
        // onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The current track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title while one is loaded or loading, else "". */
    public String getNowPlayingText() {
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
    }

    /** Milliseconds played, or -1 without a loaded track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length of the loaded track in milliseconds; 0 without one or for a live stream. */
    public int getDuration() {
        // MediaPlayer can report a negative duration, as for a live stream; it is clamped to 0.
        return isPrepared() ? Math.max(0, player.getDuration()) : 0;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are SEQUENTIAL and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the repeat mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
