/*
 * Runs as an IntentService that handles load, expand and save requests one at a time on a worker
 * thread, publishing outcomes through local broadcasts and a status name persisted in private
 * shared preferences. Loading reads a file through a PlaylistLoader, rejects it when older than a
 * maximum age, and makes the result the static current playlist. Expanding rebuilds that current
 * playlist with tracks from four parallel string-array resources and can chain into a save. Cancel
 * intents are caught in onStartCommand on the main thread and set the volatile loader, builder and
 * cancelled fields, which the worker checks after loading and around expansion.
 */
package com.r.n.b.musik.hip.hop;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service to load, expand and save playlists.
public class Audio501632_PlaylistManager extends IntentService {

    // Not very pretty, but it allows sharing of the current playlist between components
    // without the hassle of passing large playlist objects via intents.
    // Not used to share between processes.
    private static Playlist currentPlaylist = null;

    /**
     * Load a playlist from a file.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Expand the current playlist, optionally saving it afterwards.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Save the current playlist to a file.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Cancel running work and stop this service.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extra fields to add to intents
    public static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras name string arrays that expansion reads; a missing extra reads
     * as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less disables the staleness check; when the extra is absent, a load uses one
     * day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts sent by this service:

    /**
     * A playlist has successfully loaded.
     * Extras: FILENAME, PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * A playlist failed to load.
     * Extras: FILENAME, STATUS
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A playlist has successfully expanded.
     * Extras: PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A playlist has been saved to a file.
     * Extras: FILENAME
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
     * Extras: STATUS, FILENAME, PLAYLIST_ID
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Shared preferences constants
    private static final String SHARED_PREF_NAME = "com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name, so getStatus can turn it back into a
     * PlaylistStatus with valueOf.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Every broadcast goes through this local manager, so receivers must register with it rather
     * than with the system.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Current status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; during a save, loader holds the saving loader rather than a reading one.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Only onStartCommand writes this, and only to true, so once set, later loads on this instance
     * report CANCELLED_LOADING and later expands stop before building.
     */
    private volatile boolean cancelled = false;

    public Audio501632_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio501632_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501632_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, missing file or IO error. Status is set
     * for the last four; on cancel it is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per call replaces the field, so onStartCommand cancels the one that is
        // actually running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist file
                long now = System.currentTimeMillis();
                // now was captured before this call, so a slow load does not make the file look
                // older.
                loader.load(this, filename);
                // A cancelled load returns null without touching status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // With the default one-day limit of 86,400,000 ms, a file stamped two hours ago
                // has an age of 7,200,000 and is FRESH; one stamped 25 hours ago, or with a
                // timestamp after now (negative age), is STALE.
                long playlistage = now - loader.timestamp;
                if ((maxAgeMillis <= 0) || (playlistage >= 0 && playlistage <= maxAgeMillis)) {
                    // Playlist is loaded and not stale
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the playlist before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Flag this playlist stale
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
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
     * Returns UNKNOWN until some status has been stored; because the preferences outlive the
     * service, it reflects the last setStatus of any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(
                SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains(SHARED_PREF_STATUS)) {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString(
                    SHARED_PREF_STATUS, playliststatus.name()));
        }
        return playliststatus;
    }

    /**
     * The static constants call this during class initialisation, so ACTION_LOAD becomes
     * com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.r.n.b.musik.hip.hop.Audio501632" + ".PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // A missing playlist or an empty filename fails at once with ERROR_SAVING; the error
        // broadcast leaves out the filename when it is null.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Save the playlist through a loader
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, playlistFilename);
                // SAVED is set only after save returns without an IOException, and the saved
                // broadcast follows it.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast completion of save
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();

                // Save failed
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }

    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a status query straight after sees the new value.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, newstatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the failure status first; a
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so it is not marked cancelled;
        // an expansion that is pending or running is cancelled in any case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Load the specified playlist
                setStatus(PlaylistStatus.LOADING);
                // createLoadIntent always sends 0; a day is used only when the extra is missing.
                String filename = intent.getStringExtra(Audio501632_PlaylistManager.EXTRA_FILENAME);
                long maxPlaylistAge = intent.getLongExtra(Audio501632_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                        AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;
                // An empty filename fails with ERROR_LOADING and an error broadcast that carries
                // no playlist id.
                if (filename == null || "".equals(filename)) {

                    // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Load the specified playlist file
                    playlist = loadPlaylist(filename, maxPlaylistAge);

                    // Check if load was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        // The cancelled flag, the loader's own state or a builder still cancelled
                        // from an earlier expand each turn the result into CANCELLED_LOADING, even
                        // when a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            // Set the current playlist and announce it
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see it.
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else {

                            // Stale, missing or unreadable playlist
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expand the current playlist
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is copied to a local, so a concurrent setCurrentPlaylist
                // cannot swap it mid-expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {

                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    // Resource ids of the string arrays holding the tracks to add
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a non-empty filename;
                    // otherwise the expanded playlist is kept only in memory.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check if expand was cancelled before starting
                    if (cancelled) {
                        // A cancel received before this point ends the intent here with
                        // CANCELLED_EXPANDING, before any builder is made.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            // Build a new playlist from the original playlist
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {

                                // Tracks to add to the new playlist
                                final String[] fileNames = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.
                                        getStringArray(descResId);
                                final String[] trackTypes = resources.
                                        getStringArray(typeResId);

                                // Copy playlist details from the original playlist to the new playlist
                                expander.author = playlist.author;
                                expander.url = playlist.url;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                // Add the tracks and build the expanded playlist
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).
                                        build();

                            }
                        }
                    }

                    // Check if expand was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        if (expandedPlaylist != null) {

                            // Successfully expanded; notify the audio service
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the expanded playlist; it becomes
                            // current just below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Set the expanded playlist as the current one and announce it
                            if (expandedPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the current one before the
                                // broadcast, and the optional save runs after it, so
                                // BROADCAST_PLAYLIST_SAVED follows BROADCAST_PLAYLIST_EXPANDED.
                                currentPlaylist = expandedPlaylist;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            // The save moves status from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, 
                                        filename);
                            }
                        } else {
                            // Reached when no playlist was built, for example when getResources
                            // returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to a file
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, 
            int flags, 
            int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a worker that
        // is busy with an earlier intent; super still queues the cancel intent, and it does
        // nothing in onHandleIntent.
        if (intent != null &&
              ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for a loader
            // or builder that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
