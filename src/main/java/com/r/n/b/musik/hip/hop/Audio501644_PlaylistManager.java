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
 * Loads, expands, and saves playlists on a background thread and notifies local listeners of
 * each of these events as they occur:
 * "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_LOADED"
 * "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
 * "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
 * "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_SAVED"
 * "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.ERROR"
 */
public class Audio501644_PlaylistManager extends IntentService {

    // The actions this IntentService responds to.

    // Load a playlist.
    private static final String ACTION_LOAD = "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.action.LOAD";

    // Expand a playlist that was just loaded.
    private static final String ACTION_EXPAND = "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.action.EXPAND";

    // Save a playlist.
    private static final String ACTION_SAVE = "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.action.SAVE";

    // Cancel any current action.
    private static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.action.CANCEL";

    /**
     * Doubles as the base of every action and broadcast name, because getActionPrefix() appends
     * "." to it. The persisted "STATUS" key also lives in the preferences file of this name.
     */
    private static final String PREFERENCES_FILE = "com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager";

    // Filename used for loading or saving the playlist.
    private static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";

    // Maximum age of a persisted playlist; an older one is reported as stale.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Status name sent with error and not-loaded broadcasts.
    private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";

    // Id of the playlist a broadcast refers to.
    private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";

    // Parameters for expanding:

    // Resource IDs for tokens in the expanded playlist
    private static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Save the expanded playlist?
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The playlist most recently loaded or expanded, shared within this process.
    private static Playlist currentPlaylist;

    // The current loader (also used for saving) and expander.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // Whether the ACTION_CANCEL intent has been received, meaning that the user is attempting to cancel
    // the current activity.
    private volatile boolean cancelled;

    // Sends local broadcasts to let registered clients know when loading, expanding and saving
    // have finished, as well as when an error is encountered.
    private LocalBroadcastManager broadcastManager;

    // UNKNOWN is the initial status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Get the prefix that's prepended to the various playlist manager actions.
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // For example, prefix + "broadcast.ERROR" gives the ERROR action listed in the class
        // comment. Listeners must match these exact strings.
        return PREFERENCES_FILE + ".";
    }

    /**
     * Create an intent that loads the playlist from the given file, with no maximum age.
     * @param context the context creating the intent
     * @param filename the file to load
     * @return the load intent
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Explicit intent targeting this service.
        Intent intent = new Intent(ACTION_LOAD, null/*uri*/, context, Audio501644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when
        // maxAge > 0. It also replaces the one-day default that onHandleIntent applies when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load the playlist from the given file.  This method gets called on a background thread.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {
                // Get the current system time in milliseconds since 1/1/70.
                final long currentTime = System.currentTimeMillis();

                this.loader.load(this, filename);
                // A cancelled read returns null without changing the status; the caller reports it
                // as CANCELLED_LOADING.
                if (this.loader.isCancelled()) {
                    return playlist;
                }
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Calculate the current age of the file in milliseconds.
                long age = currentTime - this.loader.timestamp;

                // A negative age means the saved time is later than now, and is treated as stale
                // too. For example, with maxAge 86400000 a file saved 90000000 ms ago is stale.
                if (maxAge > 0) {
                    // Skip the saved playlist if it is older than the given maximum age:
                    if (age < 0 || age > maxAge) {
                        // The null result makes onHandleIntent send PLAYLIST_NOT_LOADED carrying
                        // the STALE status.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before currentPlaylist is replaced, which happens in
                // onHandleIntent after this returns.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // Let the client know that this playlist didn't exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The persisted playlist couldn't be read.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Just read the current status of the playlist manager.  For use to avoid threading collisions,
    // like trying to read or write a playlist file during an expansion.
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The status is read from shared preferences, so callers in the process can check it
        // without a reference to the running service. Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = c.getSharedPreferences(PREFERENCES_FILE, 0);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant. Renaming a constant therefore breaks reading a status that is already
            // persisted.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Static and unsynchronized. It is written on the worker thread by load and expand and read
     * from any thread.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio501644_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio501644_PlaylistManager() {
        // Set the name of this worker thread that this IntentService runs on.
        super("Audio501644_PlaylistManager");
    }

    // Save the given playlist under the given filename.
    private void savePlaylist(Playlist playlist, String filename) {
        // A blank filename is rejected here as well as a null one. A null filename passed on from
        // an expand with save lands in this branch.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Can't save at all with a null Playlist instance, or no filename, or filename is blank:
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader means a cancel arriving during the write reaches this loader.
        // onDestroy, however, leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {

            try {

                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast a message that the playlist was saved successfully:
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    // Set the new status and persist it to the shared preferences.
    private void setStatus(PlaylistStatus status) {
        // The field must be set before any broadcast, because the broadcasts read status.name().
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // this returns.
                editor.putString("STATUS", status.name()).commit();
            }
        }
    }

    // Broadcast an error (based on the current status) for load, expand and save.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error is described by the status at the moment of the call, so callers must call
        // setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader (unless saving) and the expander before quitting:
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // LOADING is already persisted at this point, so the error status overwrites it.
                if (filename == null || "".equals(filename)) {
                    // If unable to figure out which persisted playlist to load,
                    // send the error messages and return immediately:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation takes priority over a successful load. A playlist returned after
                // cancelling is discarded, and currentPlaylist stays unchanged.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist == null) {
                    // Broadcast a message that the playlist failed to load:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast a message that there's now a new Playlist instance
                    // available for playing:
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on the playlist kept from an earlier load or expand in this
                // process.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    // Nothing has been loaded that could be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = oldPlaylist.id;

                // Each id defaults to 0 when absent, so callers must supply all four array
                // resource ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = filename != null && !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Build an expanded playlist with the same id and name as the old one, using the
                        // string arrays from the given resources.
                        this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist
                            .name);
                        if (this.expander != null) {
                            // The media files:
                            final String[] filesStringTokens = res.getStringArray(filesResId);
                            // Their titles:
                            final String[] titlesStringTokens = res.getStringArray(titlesResId);
                            // Their descriptions:
                            final String[] descriptionsStringTokens = res.getStringArray(descriptionsResId);
                            // Their track types:
                            final String[] trackTypesStringTokens = res.getStringArray(trackTypesResId);

                            // Carry over the settings of the old playlist:
                            this.expander.folder = oldPlaylist.folder;
                            // The old playlist's location, sort order and position are copied so
                            // the expanded playlist keeps the listener's place.
                            this.expander.path = oldPlaylist.name;
                            this.expander.shuffleMode = oldPlaylist.shuffleMode;
                            this.expander.position = oldPlaylist.position;

                            newPlaylist = this.expander.addTracks(filesStringTokens, titlesStringTokens,
                            descriptionsStringTokens, trackTypesStringTokens).build();
                        }
                    }
                }

                // A cancel from onStartCommand during expand() is detected here, after the build,
                // and no expanded playlist is published.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        // Broadcast a message that the playlist was expanded successfully:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Now save the new expanded playlist, if so indicated:
                    if (saveAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded. If it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist newPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(newPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No real action is performed because no response is necessary.
                // The cancellation itself is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs before the intent is queued, so a cancel can take effect while the worker thread is
     * still handling an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method gets called on the main GUI thread, so it is used to set the cancelled
        // flag used on the background thread.

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state directly. The expander is cancelled
                // through its cancel() method.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Shut down this service.
            stopSelf();
        }
        // Without the super call the intent is never queued for onHandleIntent. A CANCEL intent
        // still passes through here and is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
