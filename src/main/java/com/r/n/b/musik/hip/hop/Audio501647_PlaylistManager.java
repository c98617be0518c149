/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus in two
 * places: the volatile status field and the private shared preferences under the key STATUS. Other
 * components can poll that persisted status through readStatus and the isLoading, isExpanding and
 * isSavingOrExpanding helpers. Results go out as local broadcasts whose actions begin with
 * getActionPrefix(). The last loaded or expanded playlist is kept in the static currentPlaylist,
 * which the expand and save actions read. A cancel intent is handled in onStartCommand on the main
 * thread: it sets cancelRequested, cancels the active loader and builder, and stops the service.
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
 * Manages loading, expanding, and saving of playlists on a background thread
 * separate from the main UI thread.
 * <p>
 * This service is used for non-trivial tasks like loading a playlist from file,
 * expanding the playlist by adding tracks, and saving the playlist to file.
 * The playlist that has just been loaded or expanded is kept in memory, and
 * the current status is stored in the shared preferences.
 * <p>
 * Completed notifications are broadcast with LocalBroadcastManager.
 */
public class Audio501647_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.action.CANCEL";

    /**
     * Name of the private shared preferences file that holds the persisted status under the key
     * STATUS.
     */
    private static final String PREFS_NAME =
            "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager";

    /**
     * EXTRA_FILENAME is read from incoming requests and also attached to outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of string arrays used by the expand action; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and every broadcast that
     * carries EXTRA_STATUS read this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio501647_PlaylistManager() {
        super("Audio501647_PlaylistManager");
    }

    /**
     * Builds a load request that always carries a max age of 0. Without this extra, onHandleIntent
     * would fall back to its one-day default.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio501647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the check of the file's age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can call it. It returns UNKNOWN when the key is absent. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusStr = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Returns the playlist only when it is fresh. On cancel it returns null and leaves the status
     * unchanged. On STALE, NOT_FOUND or ERROR_LOADING (also set for a loader error) it returns null
     * after storing that status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        PlaylistStatus newStatus;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the file's age is measured from when loading
                // began.
                final long currentTimeMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // No playlist is returned; a failed load sets ERROR_LOADING.
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: a timestamp 90,000,000 ms before now gives an age of 90,000,000, which
                // is above the 86,400,000 default, so the file is STALE. A negative age, from a
                // timestamp in the future, is also STALE unless the age check is disabled.
                final long fileAgeMilliSecs =
                        currentTimeMilliSecs - playlistLoader.timestamp;

                if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 &&
                        fileAgeMilliSecs <= maxAgeMilliSecs)) {
                    // FRESH is stored before the playlist is handed on, so a poller sees FRESH
                    // while the AudioService call is still running.
                    final Playlist p = playlistLoader.read(this);
                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);

                    // Hand the loaded playlist to the AudioService.
                    AudioService.onPlaylistLoaded(p);
                    return p;
                } else {
                    newStatus = PlaylistStatus.STALE;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached for the STALE case and both exception cases; the fresh path has already
            // returned.
            setStatus(newStatus);
        }
        return null;
    }

    /**
     * Updates the field first, then persists with commit(), which writes synchronously on the
     * calling worker thread. The stored value is therefore in place before the following broadcast
     * is sent.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers listen for this prefix plus broadcast.PLAYLIST_LOADED,
     * broadcast.PLAYLIST_NOT_LOADED, broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED or
     * broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.";
    }

    /**
     * Sends broadcast.ERROR carrying the current status field, so each caller sets the failing
     * status first. The filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Static, so it outlives a single intent and service instance within the process. It is set by
     * setCurrentPlaylist and after a successful load or expand, and read by the expand and save
     * actions.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status any run wrote.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes p to filename through a loader that wraps the playlist. On success it stores SAVED
     * and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename,
     * or an IOException ends in ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader in the shared field lets onStartCommand and onDestroy reach the
            // save in progress.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent i = new Intent();
                i.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every action ends by broadcasting through this manager, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, only the builder is cancelled below.
        if (status != PlaylistStatus.SAVING) {
            // Do not cancel the playlist loader if the
            // playlist is in the process of being saved.
            if (playlistLoader != null && (playlistLoader.isPending()
                    || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() ||
                playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so pollers see work in
                // progress at once.
                PlaylistStatus newStatus = PlaylistStatus.LOADING;
                setStatus(newStatus);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default the max age to ( 1 days x 24 hours/day x 60
                // minutes/hour x 60 seconds/minute x 1000
                // milliseconds/second ) = 86400000 milliseconds.
                long defaultMaxAgeMilliSecs = 1l * 24l * 60l * 60l * 1000l;
                // A request built by createLoadIntent carries 0 and so skips the age check;
                // intents without the extra get the one-day default.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);

                // A missing or empty filename skips loading and goes straight to ERROR_LOADING
                // with an ERROR broadcast.
                boolean validFilename = filename != null
                        && !"".equals(filename);
                if (validFilename) {
                    final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);

                    // If a cancel was requested, or the loader or the builder
                    // reports that it was cancelled, report the cancellation
                    // instead of a result.
                    if (cancelRequested || ( playlistLoader != null &&
                            playlistLoader.isCancelled()) || (playlistBuilder != null &&
                            playlistBuilder.isCancelled())) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the earlier playlist available to expand and save.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        final Intent i = new Intent();
                        i.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist last stored: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand rebuilds the current playlist from four resource string arrays and
                // replaces currentPlaylist with the result. If requested, and a filename is given,
                // it then saves the result.
                PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);

                // Start with whatever playlist is currently loaded and expand
                // that playlist.
                final Playlist p = currentPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                    // The four ids select the track paths, titles, descriptions and types that are
                    // passed to addTracks in that order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs a non-empty filename and the flag set to true;
                    // the flag defaults to false.
                    boolean savePlaylistAfterExpanding =
                            filename != null && !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that arrived before building starts ends the request with
                    // CANCELLED_EXPANDING and an ERROR broadcast carrying the playlist id.
                    if (cancelRequested) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The builder starts from the current playlist's id and name.
                            playlistBuilder = new Playlist.PlaylistBuilder(p.id, p.name);
                            if (playlistBuilder != null) {

                                final String[] trackPathElements = r
                                        .getStringArray(filesResId);
                                final String[] trackTitleElements = r
                                        .getStringArray(titlesResId);
                                final String[] trackDescriptionElements = r
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypeElements = r
                                        .getStringArray(trackTypesResId);

                                // Copy the settings of the current
                                // playlist to the builder.
                                playlistBuilder.author = p.author;
                                playlistBuilder.description = p.description;
                                playlistBuilder.genre = p.genre;
                                playlistBuilder.imageUrl = p.imageUrl;

                                expanded = playlistBuilder.addTracks(trackPathElements,
                                        trackTitleElements,
                                        trackDescriptionElements,
                                        trackTypeElements).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // Checked after building because onStartCommand may cancel the builder while
                    // addTracks or build runs. A cancelled build is reported as cancelled even if
                    // it returned a playlist.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            newStatus = PlaylistStatus.EXPANDED;
                            setStatus(newStatus);

                            // Hand the expanded playlist to the AudioService.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                final Intent i = new Intent();
                                i.setAction(getActionPrefix() +
                                        "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is swapped before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the expanded
                                // playlist.
                                currentPlaylist = expanded;
                                i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving runs after EXPANDED is stored and broadcast, so savePlaylist
                            // then moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (savePlaylistAfterExpanding) {
                                // If this value is not set, or the filename
                                // is empty, do not save the playlist.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            newStatus = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(newStatus);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no playlist loaded that
                    // can be expanded.
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist p = currentPlaylist;
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, unlike onHandleIntent. A cancel can therefore
        // reach the loader and builder while the worker thread is still busy with an earlier
        // intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancel request and stop the running loader
                // and builder.
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Stop the service without waiting for the current
                // action to complete.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
