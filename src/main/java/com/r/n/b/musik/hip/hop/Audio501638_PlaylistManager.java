/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from four string-array resources and may then
 * call savePlaylist, and SAVE writes the current playlist. Each step records a PlaylistStatus
 * through setStatus, which also persists it to SharedPreferences so the static is...Expanding
 * checks can read it from any ContextWrapper. CANCEL is handled in onStartCommand, which flags the
 * loader and expander that the worker thread checks after each step.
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

public class Audio501638_PlaylistManager extends IntentService {

    /**
     * All action names share this prefix, which getActionPrefix exposes; broadcast actions add a
     * further "broadcast." segment so they cannot collide with the request actions.
     */
    private static final String ACTION_PREFIX = "com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Action that is broadcast when this service successfully loads a Playlist from its
     * native format file.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /**
     * Action that is broadcast when this service fails to load a Playlist from its
     * native format file.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Action that is broadcast when this service successfully saves a Playlist to its
     * native format file.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * Action that is broadcast when this service successfully expands a Playlist.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Action that is broadcast when this service encounters an error while performing
     * any of the above actions.
     */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra keys used both on request intents and on outgoing broadcasts; they use a different
     * prefix from the actions.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * SharedPreferences file holding only the last status name under PREF_STATUS, written by
     * setStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Obtained in onCreate; every broadcast goes through it, so no broadcast can be sent before
     * onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared by getCurrentPlaylist,
     * setCurrentPlaylist and the EXPAND and SAVE actions of later instances.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the IntentService worker thread and also read or changed
     * by onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handlers.
     */
    private volatile boolean cancelled = false;

    public Audio501638_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio501638_PlaylistManager");
    }

    /**
     * Creates an Intent that loads the given playlist file with no maximum age.
     *
     * @param context The Context.
     * @param filename The filename.
     *
     * @return The Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; a max age of 0 turns off the staleness check in
        // loadPlaylist, whereas leaving the extra out would give a one-day limit.
        Intent intent = new Intent(Audio501638_PlaylistManager.ACTION_LOAD, null,
                context, com.r.n.b.musik.hip.hop.Audio501638_PlaylistManager.class);
        intent.putExtra(Audio501638_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio501638_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a Playlist.
     *
     * @param filename The filename.
     * @param maxAgeMillis If positive and filename is older than maxAgeMillis, the status is set to STALE.
     *
     * @return The Playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the age measures the saved timestamp against the moment
                // loading began.
                long loadStartTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A loader that was cancelled or failed is never read; a cancelled one leaves the
                // status unchanged here and onHandleIntent reports it afterwards.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Age of the saved playlist: a timestamp 2 days before the load gives
                    // 172800000, which exceeds a maxAgeMillis of 86400000 and marks it STALE
                    // without reading it; a negative age, from a timestamp in the future, also
                    // counts as stale.
                    long elapsedTimeMillis = loadStartTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L &&  (elapsedTimeMillis < 0L || elapsedTimeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read runs only for fresh data, so a STALE result returns null and
                        // onHandleIntent sends the not-loaded broadcast.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH); // Set the status only after PlaylistLoader finishes.
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status of this service persisted in the SharedPreferences.
     * Declared as a method so that it can be used by static methods.
     *
     * @return The persisted status, or UNKNOWN if there is none.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Static so other components can ask about the service's state from any ContextWrapper
        // without a running instance; the value lasts until the next setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            // The stored string only ever comes from status.name() in setStatus, so valueOf maps
            // it back to the same constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the action prefix.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets a new current Playlist.
     *
     * @param playlist The new current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to a file of the specified name.
     *
     * @param playlist The playlist.
     * @param filename The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;

        // A null playlist, a null or empty filename, or an IOException from save all end in
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replace the loader with one that saves the playlist.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                playlistSaved = true;
                // SAVED and the PLAYLIST_SAVED broadcast follow only a save call that returned
                // without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status; also persists it to SharedPreferences.
     *
     * @param status The status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus sees the new value once setStatus returns.
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an ERROR message.
     *
     * @param filename The filename, if any.
     * @param playlistId The playlist ID, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current Playlist.
     *
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the playlist is expanding.
     *
     * @param contextWrapper The Context wrapper.
     *
     * @return True if the playlist is expanding, and false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks use the persisted status, so they reflect the last setStatus call even when
        // no instance is running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist is loading or expanding.
     *
     * @param contextWrapper The Context wrapper.
     *
     * @return True if the playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist is saving or expanding.
     *
     * @param contextWrapper The Context wrapper.
     *
     * @return True if the playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so destroying the service leaves a save
        // alone, while a pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD, EXPAND and SAVE queued in sequence each see the previous one's effect on
        // currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long millisPerDay = 24L * 60L * 60L * 1000L;
                // When the extra is missing the limit defaults to one day, 24 * 60 * 60 * 1000 =
                // 86400000 ms; createLoadIntent puts 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisPerDay);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancellation replaces whatever
                    // status the load set with CANCELLED_LOADING and neither the loaded nor the
                    // not-loaded broadcast is sent.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before broadcasting so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null; the status extra says why, such as
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy of the static, so the expansion works from the playlist as it stood
                // when this intent began.
                Playlist currentPlaylist = Audio501638_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // Each array resource ID falls back to 0 when its extra is absent; the four arrays
                // are passed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename turns off the save.
                boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // An earlier CANCEL stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes only the id and name, so the remaining metadata is
                        // copied from the current playlist below.
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            // Tracks come from the four parallel string arrays, and build produces
                            // the expanded playlist.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because a CANCEL can call cancel on this builder from the
                // main thread while addTracks runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // AudioService is told before the static is replaced and the broadcast is
                    // sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio501638_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The loader is cancelled by setting its state directly and the builder through
                // cancel; the worker thread checks both after its current step.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent still passes to super.onStartCommand below and does nothing in
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
