/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * single worker thread. It records progress as a PlaylistStatus in both a volatile field and a
 * SharedPreferences entry, so the static helpers can read it back from any context. Load reads a
 * file with a PlaylistLoader and publishes the result through the static sCurrentPlaylist. Expand
 * builds a new playlist from that one plus four resource string arrays, replaces it, and may then
 * save it. Save writes sCurrentPlaylist to a file. Outcomes go out as local broadcasts, and cancel
 * requests are intercepted in onStartCommand before they are queued.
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

// Background service that loads, expands and saves playlists so that
// these operations don't block the UI.
public class Audio501643_PlaylistManager extends IntentService {

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp; an intent without this extra would get the one-day default instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Start loading playlist in a background thread.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                                   Audio501643_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads back the value persisted by setStatus and returns UNKNOWN when the key has never been
     * written; a stored string that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Return the current status of the Playlist Manager.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String storedValue =
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedValue);
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * sCurrentPlaylist is the playlist that the expand and save requests act on, so callers set it
     * here before sending either request; a successful load or expand replaces it.
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    // SharedPreferences file and key holding the current status.
    private static final String PREFS_NAME =
        "com.r.n.b.musik.hip.hop.Audio501643.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // Actions handled by this service.
    private static final String ACTION_BASE =
        "com.r.n.b.musik.hip.hop.Audio501643.PlaylistManager.action.";
    private static final String ACTION_LOAD_PLAYLIST =
        ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
        ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL_LOAD =
        ACTION_BASE + "CANCEL";

    // Extras carried by received intents and sent broadcasts.
    private static final String EXTRA_BASE =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
        EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_BASE + "PLAYLIST_ID";

    // Broadcast events back to UI.
    private static final String BROADCAST_BASE =
        "com.r.n.b.musik.hip.hop.Audio501643.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * These fields are volatile because onDestroy and onStartCommand read or change them while
     * onHandleIntent may be running on the worker thread; cancelled is only ever set to true, by a
     * cancel request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private static Playlist sCurrentPlaylist;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Returns the prefix shared by ACTION_BASE and BROADCAST_BASE, without their last segment;
     * EXTRA_BASE does not start with it.
     */
    public static String getActionPrefix(){
  		return "com.r.n.b.musik.hip.hop.Audio501643.PlaylistManager.";
  	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Can't do anything now except cancel any activities.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio501643_PlaylistManager() {
        // The name labels the worker thread, and requests are handled one after another in the
        // order they arrive.
        super("Audio501643_PlaylistManager");  // single-threaded
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatch on the intent's action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load the Playlist from the named file.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                               86400000L);  // one day
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING, with the
                // filename attached only if it is not null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns, so a playlist read just before a
                // cancel request arrived is still thrown away and reported as CANCELLED_LOADING.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // The static field is set before the broadcast so that receivers calling
                    // getCurrentPlaylist see the new playlist.
                    sCurrentPlaylist = playlist;
                    broadcaster.sendBroadcast(
                        new Intent(BROADCAST_PLAYLIST_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FILENAME, filename)
                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id));
                } else {
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    // It is sent so the UI can tell these apart.
                    broadcaster.sendBroadcast(
                        new Intent(BROADCAST_PLAYLIST_NOT_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_STATUS, status.name())
                            .putExtra(EXTRA_FILENAME, filename));
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand the current Playlist with tracks from resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot is taken so that a setCurrentPlaylist call made during expansion does
                // not change which playlist is expanded or which id is reported.
                Playlist defaultPlaylist = sCurrentPlaylist;
                if (defaultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String defaultId = defaultPlaylist.id;
                // A missing resource extra leaves 0, which getStringArray cannot resolve; it
                // throws Resources.NotFoundException.
                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename turns off saving.
                boolean saveAfterExpanding =
                    (filename == null || "".equals(filename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the shared flag is checked here, because this request has not created its
                // builder yet.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylist.id);
                    return;
                } else if (defaultPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(defaultPlaylist.id,
                                      defaultPlaylist.name);
                        if (expander != null) {
                            String[] files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                            // Copies the current playlist's metadata onto the builder so the
                            // expanded playlist keeps its description, image, URL and category
                            // alongside the new tracks.
                            Playlist.PlaylistBuilder currentExpander = expander;
                            currentExpander.description = defaultPlaylist.description;
                            currentExpander.imageUrl = defaultPlaylist.imageUrl;
                            currentExpander.url = defaultPlaylist.url;
                            currentExpander.category = defaultPlaylist.category;
                            playlist = currentExpander.addTracks(files, titles,
                                                descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while the build runs wins even when a playlist was
                // produced; that playlist is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultId);
                } else if (playlist != null) {
                    // The order is fixed: status becomes EXPANDED, AudioService gets the new
                    // playlist, the static field is replaced, and only then do receivers hear of
                    // it.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; sCurrentPlaylist is replaced
                    // on the next line.
                    AudioService.onPlaylistExpanded(playlist);
                    sCurrentPlaylist = playlist;
                    broadcaster.sendBroadcast(
                        new Intent(BROADCAST_PLAYLIST_EXPANDED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id));
                    // The save runs synchronously on this worker thread and sends its own SAVED or
                    // error broadcast after the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, defaultId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // No null check is needed here, because savePlaylist reports ERROR_SAVING for a
                // null playlist or an empty filename.
                Playlist playlist = sCurrentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOAD.equals(action)) { 
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel must act at once, but onHandleIntent would reach it only after the current
            // request finished, so the flags are set here on the caller's side.
            if (ACTION_CANCEL_LOAD.equals(action)) { 
                // Cancel any running load or expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf is requested before super.onStartCommand queues this cancel intent, and
                // onHandleIntent later ignores that intent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load a Playlist from the named file.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not add to the
                // file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled, status stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = currentTime - loader.timestamp;
                    // With maxAge at 86,400,000 (one day) and a timestamp 90,000,000 ms old, the
                    // age is greater than maxAge, so the result is STALE and null. A timestamp in
                    // the future gives a negative age and is also STALE, and a maxAge of 0 or less
                    // skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread, after the status is
                        // persisted as FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early. Every other path falls through to ERROR_SAVING and an error
     * broadcast: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save a Playlist to the named file.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saving loader; onDestroy leaves that loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcaster.sendBroadcast(
                    new Intent(BROADCAST_PLAYLIST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the status name from the field, so each caller calls setStatus first; the filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current error status to the UI.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The field is updated before the write so broadcasts sent afterwards on this thread carry the
     * new value; commit writes synchronously, so readStatus sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Set the status of the PlaylistManager in SharedPreferences.
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
