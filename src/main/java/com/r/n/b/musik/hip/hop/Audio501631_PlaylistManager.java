/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD request reads a file through a
 * PlaylistLoader and rejects it as stale past a maximum age. An EXPAND request builds a fuller
 * playlist from the current playlist plus four string-array resources, and may save it. A SAVE
 * request writes the current playlist to a file. The result is kept in the static currentPlaylist,
 * every status change is persisted to shared preferences for the static status checks, and CANCEL
 * is intercepted on the calling thread in onStartCommand so a running job can see it.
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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * <p>Also manages all playlist I/O.</p>
 */
public class Audio501631_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix, so getActionPrefix lets
     * receivers match all of them; the EXTRA_ keys below use a different prefix and must be used
     * exactly as written.
     */
    private static final String ACTION_PREFIX = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.";
    private static final String ACTION_LOAD = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.Audio501631.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, EXPAND
     * uses it as the template and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
     * it as their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND paths.
     */
    private volatile boolean cancelled;

    public Audio501631_PlaylistManager() {
        super("Audio501631_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request; the max age of 0 turns off the staleness check in
     * loadPlaylist, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist with the given filename. Uses the maxAgeMillis parameter to decide if a file should be reloaded or not.
     *
     * @param filename     The filename to load the playlist from.
     * @param maxAgeMillis Decides if a file is marked as stale and shouldn't be loaded or if it's loaded depending on the file's age.
     *                     Example values: 1 day => 1000 * 60 * 60 * 24
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // loader cancelled while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            long started = System.currentTimeMillis();
            loader.load(this, filename);
            // On a plain cancellation the status stays LOADING here; onHandleIntent then sees
            // loader.isCancelled and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // user requested cancellation
                return playlist;
            }
            // Age runs from the loader's timestamp to the start of this load: with maxAgeMillis
            // 86,400,000 (one day) an age of 90,000,000 marks the file STALE, a negative age
            // (timestamp after the start) is stale too, and a maxAgeMillis of 0 or less skips the
            // check.
            long age = started - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // read is reached only after the age check passes, and AudioService is told about the
            // playlist before onHandleIntent broadcasts it.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Any context can query the status persisted by setStatus; with nothing stored it returns
     * UNKNOWN, and the stored text round-trips through valueOf because setStatus writes it with
     * name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as SAVE with no current playlist, or a null or empty filename
        // fails before any file access and broadcasts ERROR_SAVING with whatever filename was
        // given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the loader field; onDestroy does not cancel it while the status is SAVING, so
        // stopping the service does not cut a save short.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            if (loader == null) {
                return;
            } else {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so a receiver that calls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the static status checks read the new value as soon as this
     * returns; the field is set first so a following broadcastError carries it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first because the status extra comes from the current field; filename
     * and playlist id are added only when non-null.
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

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent is delivered, so every broadcast path
        // finds it set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // close the loader unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time; each branch sets a status first
        // and ends with a broadcast describing the outcome, except CANCEL, which was already
        // handled in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day (1000*60*60*24 = 86,400,000 ms),
                // while createLoadIntent always passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a CANCEL that arrived during a successful load still
                // reports CANCELLED_LOADING and currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING; the status is sent along so
                    // receivers can tell these apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist template = currentPlaylist;
                // EXPAND needs a playlist already loaded or set; without one it fails with
                // ERROR_EXPANDING and no filename or id in the broadcast.
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String templatePlaylistId = template.id;
                Playlist playlist = null;
                // All four array ids must be supplied; the default 0 names no resource, so
                // getStringArray would throw Resources.NotFoundException.
                int entriesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both a non-empty filename and the flag set to true.
                boolean saveToFile
                        = filename != null && !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // user requested cancellation
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the template's id and name, and author, version,
                        // description and category are copied below, so the expanded playlist
                        // keeps the template's identity while its tracks come from the four
                        // arrays.
                        expander = new Playlist.PlaylistBuilder(template.id, template.name);
                        if (expander != null) {
                            String[] entries = res.getStringArray(entriesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descrRes);
                            String[] typesStr = res.getStringArray(typesRes);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.author = template.author;
                            builder.version = template.version;
                            builder.description = template.description;
                            builder.category = template.category;
                            playlist = builder
                                    .addTracks(entries, titles, descriptions, typesStr)
                                    .build();
                        }
                    }
                }
                // user requested cancellation
                if (expander != null && expander.isCancelled()) {
                    // The builder's own cancelled state is checked, so a cancel during the build
                    // discards the built playlist and reports the template's id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // AudioService is notified before the broadcast and currentPlaylist is
                    // replaced; when a save follows, savePlaylist moves the persisted status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveToFile) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancellation reaches a load
        // or expansion already running on the worker; super still queues the CANCEL intent, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // close the loader immediately
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
