/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in the instance and in
 * SharedPreferences. That lets the static readStatus and is… checks answer from any Context, and
 * lets error broadcasts carry the status name. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read. So a load or setCurrentPlaylist must
 * come first for those to have a playlist to work on. A CANCEL arrives through onStartCommand on
 * the main thread and sets volatile flags and loader or builder state, which the worker checks
 * after each operation.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for managing playlist I/O.
 * 
 * Intents and broadcasts are used to communicate with the UI and service.
 * <p>
 * Supported actions:
 * <ul>
 * <li>ACTION_LOAD loads a playlist from a file; a file older than the given
 * maximum age is not loaded.
 * <li>ACTION_EXPAND expands the current playlist using the provided resources;
 * the expanded playlist may be saved by including the {@link #EXTRA_FILENAME}
 * with {@link #EXTRA_SAVE_AFTER_EXPANDING}.
 * <li>ACTION_SAVE saves the current playlist to the given file.
 * <li>ACTION_CANCEL cancels any operation in progress and stops the service.
 * </ul>
 */
public class Audio501641_PlaylistManager extends IntentService {

    /**
     * Intent actions are matched with equals in onHandleIntent and onStartCommand, while the
     * broadcast actions are what receivers register for through LocalBroadcastManager.
     */
    static final String ACTION_LOAD = Audio501641_PlaylistManager.getActionPrefix() + "action.LOAD",
            ACTION_SAVE = Audio501641_PlaylistManager.getActionPrefix() + "action.SAVE",
            ACTION_EXPAND = Audio501641_PlaylistManager.getActionPrefix() + "action.EXPAND",
            ACTION_CANCEL = Audio501641_PlaylistManager.getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = Audio501641_PlaylistManager
            .getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = Audio501641_PlaylistManager.getActionPrefix()
                    + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = Audio501641_PlaylistManager.getActionPrefix()
                    + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = Audio501641_PlaylistManager.getActionPrefix()
                    + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = Audio501641_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
    /**
     * Being private, this extra is set in this class only by createLoadIntent, always to 0; a LOAD
     * intent without it gets the one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFERENCES_NAME = "com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager";

    /**
     * 8,640,000 × 10 = 86,400,000 ms, which is 24 hours.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 8640000L * 10;

    /**
     * Static, so the playlist outlives a single service instance and is reachable from the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while onHandleIntent runs on the worker thread; loader is reused for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets it, so after one CANCEL every later LOAD or EXPAND handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns the action prefix used for Intents and Broadcasts.
     */
    public static String getActionPrefix() {
        return "com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.";
    }

    public Audio501641_PlaylistManager() {
        // The name given to super labels the IntentService worker thread.
        super("Audio501641_PlaylistManager");
    }

    /**
     * Tell this service to load a playlist from the given file, regardless of
     * its age. When the load is finished, a broadcast will be made to indicate
     * whether or not the load succeeded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501641_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its age test, so the file is read however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING and
                // returns null; onHandleIntent then sees isCancelled and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp later than now) counts as stale too. Example: a
                    // file written two days ago checked against the default gives age 172,800,000
                    // > 86,400,000, so the status becomes STALE and null is returned without
                    // reading.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist expired.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the general one to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of this service from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Missing preferences or a missing key yield UNKNOWN; a stored string that names no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename falls through to ERROR_SAVING below, as
        // does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing and replaces any load loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // The early return keeps a successful save from reaching the error path at the
                // end.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the given status in SharedPreferences and in this service instance.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS, so every caller
        // runs setStatus before broadcasting an error.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a receiver of the broadcast sent next already
                // reads the new status through readStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when non-null, so receivers must expect either
        // to be absent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the status of this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status rather than the instance field, so they work
        // without a reference to the service but reflect only the last status written.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the status of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the status of this service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates the broadcaster of this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app's process, so receivers must register through
        // LocalBroadcastManager to get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The SAVING test exists because loader is shared by load and save; a loader writing a
     * playlist is left to finish.
     */
    @Override
    public void onDestroy() {
        // Cancel any load in progress unless saving, and any expansion in progress:
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service.
     *
     * @param intent Intent describing the task to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents one after another on a single worker thread, so
        // actions never overlap within an instance.
        if (intent != null) {
            String filename;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist loadedPlaylist;
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a result: even when a playlist was read, it is dropped
                // and the outcome is CANCELLED_LOADING.
                if ((cancelled)
                        || loader != null && loader.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = loadedPlaylist;
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(intentLoaded);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure, such as STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist sourcePlaylist, expandedPlaylist = null;
                // EXPANDING is stored before the source check, so a missing source still passes
                // through EXPANDING on its way to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 and goes straight to getStringArray, so callers must
                    // supply all four array resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename disables saving.
                    final boolean saveAfterExpanding =
                            (filename != null && "".equals(filename) == false) ? intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // A CANCEL seen before building skips the resource reads and the build
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes id and name from the source, plus the four
                            // metadata fields copied below; the tracks come from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.url = sourcePlaylist.url;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build is checked before the result, so a
                    // built playlist is discarded as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Once replaced here, a later SAVE writes the expanded version instead
                            // of the loaded one.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so this error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and reports a null currentPlaylist as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancels any operation in progress and stops the service when a CANCEL action is received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy; the volatile fields carry it over.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any load/save/expand operation in progress:
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation checks on
            // the loader and builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
