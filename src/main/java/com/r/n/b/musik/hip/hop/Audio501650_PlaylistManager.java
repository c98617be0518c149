/*
 * Runs playlist requests one at a time on an IntentService worker thread. LOAD reads a playlist
 * file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE writes
 * the current playlist to a file. Each step stores a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static getStatus and isBusy
 * helpers; outcomes are reported as local broadcasts. The static currentPlaylist links the
 * requests: EXPAND and SAVE work on whatever the last successful LOAD, EXPAND or
 * setCurrentPlaylist stored. CANCEL is caught in onStartCommand on the main thread and sets flags
 * that the worker checks after a load or build returns.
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

/***
 Background {@link IntentService} for handling loading, expansion and saving of a Playlist.
 Uses {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistBuilder}.
 */

public class Audio501650_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings; CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_LOAD =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; every action
     * and broadcast string here starts with getActionPrefix().
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_SAVED =
        "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a different prefix from the action strings, so receivers must read these
     * exact constants.
     */
    private static final String EXTRA_FILENAME =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Last loaded or expanded playlist, shared across service instances.
    private static Playlist currentPlaylist = null;
    /**
     * Instance copy of the status; volatile because onDestroy and broadcastError read it while the
     * worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; it is never cleared, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Used to broadcast results back to the UI
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by the worker for each load, save or expansion and cancelled from the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Serves both as the SharedPreferences file name and as the base of getActionPrefix().
     */
    private static final String prefsName = "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    public Audio501650_PlaylistManager() {
        super("Audio501650_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio501650_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, missing file or IOException.
     * On cancel the status is left as the caller set it; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) return null;

        try {
            // The clock is read before load so the time spent loading does not count toward the
            // playlist's age.
            final long beforeLoading = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled()) return null;
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Age of the stored playlist relative to the time loading started
            final long age = (beforeLoading - loader.timestamp);

            // The age check runs only when maxAgeMillisecs is positive. With maxAge 1000,
            // beforeLoading 5000 and timestamp 3500, age is 1500, so the result is STALE; a
            // timestamp later than beforeLoading gives a negative age and is also treated as
            // stale.
            if (maxAgeMillisecs > 0 &&
                    (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Data is read only after the cancel, failure and age checks pass; FRESH is stored
            // before AudioService is notified.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // Let the AudioService know about the freshly loaded playlist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException must be caught before IOException, its superclass, so that a
            // missing file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can check it without binding to
     * the service; it returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
                preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * For example, IntentFilters can match the action and broadcast strings above by this prefix.
     */
    public static String getActionPrefix() {
        return prefsName + ".";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use without running a
     * LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast. A successful save returns early, so only failures reach the last two lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onStartCommand act on the save loader; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together. commit() writes synchronously, so getStatus
     * in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
            getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus before this.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not this instance's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, because an expansion can end with a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // used to communicate results back to the UI
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active loader cancelled and cancels an active builder as the service stops. A
        // loader is left alone while the status is SAVING.
        if (status != PlaylistStatus.SAVING && null != loader &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != builder && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /***
     Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (null == intent) return;

        final String action = intent.getAction();

        Playlist playlist;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the extras are read, so isBusyLoading stays true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default is 86400000 ms; createLoadIntent always sets 0,
            // which turns off the age check.
            final long maxAgeMillisecs =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (null != filename && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked whatever loadPlaylist returned. A cancelled request is
                // reported as CANCELLED_LOADING through ACTION_ERROR, and currentPlaylist is left
                // unchanged even if a playlist came back.
                if (cancelled ||
                    (null != loader && loader.isCancelled()) ||
                    (null != builder && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // The status extra tells receivers why nothing was loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // For a null filename the error broadcast has no filename extra; an empty filename
                // is included as an empty string.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Works on a local copy so that a concurrent setCurrentPlaylist cannot swap the
            // playlist partway through.
            Playlist thisPlaylist = currentPlaylist;

            if (thisPlaylist != null) {
                playlist = null;

                final String playlistId = thisPlaylist.id;

                // A missing resource-id extra reads as 0; getStringArray rejects that with
                // Resources.NotFoundException, which is not caught here.
                final int filesResourceId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename turns off saving.
                final boolean saveAfterExpanding =
                    (filename == null || "".equals(filename)) ?
                        false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancelled expansion reports CANCELLED_EXPANDING and stops here.
                if (cancelled) {
                    // The error broadcast carries the playlist id but no filename.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylist.id);
                    return;
                } else if (thisPlaylist != null) {
                    final Resources resources = getResources();
                    if (null == resources) {
                        playlist = null;
                    } else {

                        // The builder is seeded with the current playlist's id, name and track
                        // arrays, then given the four resource arrays through addTracks before
                        // build.
                        builder =
                            new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.name);
                        if (null != builder) {

                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copy the resource paths from the current playlist.
                            builder.files = thisPlaylist.files;
                            builder.titles = thisPlaylist.titles;
                            builder.descriptions = thisPlaylist.descriptions;
                            builder.trackTypes = thisPlaylist.trackTypes;

                            playlist =
                                builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Builder cancellation is checked after build, so a cancelled build throws away
                // its result and leaves currentPlaylist unchanged.
                if ((null != builder && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != playlist) {
                    // EXPANDED is stored and AudioService is notified before the expanded
                    // broadcast and the optional save.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save uses the filename from the EXPAND intent and the new playlist; the
                    // status moves on to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, thisPlaylist.id);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here and again inside savePlaylist; a null currentPlaylist makes
            // savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread, before the intent is queued. That is how a CANCEL can reach a
     * loader or builder while the worker is still busy with an earlier request. The CANCEL intent
     * is still passed to super, so it also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != builder) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, id);
    }
}
