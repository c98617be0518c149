/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a stored playlist through a
 * PlaylistLoader and rejects it as stale when it is older than a maximum age; on success it
 * becomes the static current playlist. An EXPAND builds a new playlist from the current one plus
 * four string-array resources and can save it afterwards, while a SAVE writes the current playlist
 * to a file. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, and the static getStatus helpers read the preferences without a service instance. A
 * CANCEL intent is handled at once on the main thread by flagging the volatile loader, expander
 * and cancelled fields, which the worker checks after its blocking calls.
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

public class Audio501668_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix, and getActionPrefix exposes it to
     * other classes.
     */
    private static final String ACTION_PREFIX =
            "com.r.n.b.musik.hip.hop.Audio501668.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Preferences file and key under which setStatus stores the status name and getStatus reads it
     * back.
     */
    private static final String PREFS_NAME =
            "com.r.n.b.musik.hip.hop.Audio501668.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /**
     * Extra read by LOAD: a value of zero or less disables the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * EXPAND extras: a save flag and the resource ids of four string arrays that supply track
     * URIs, titles, descriptions and types.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Package-visible so receivers in the same package can read these extras from the broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS =
            "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the worker thread and read by onDestroy on the main thread; volatile so that read
     * sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by the worker and touched by onStartCommand and onDestroy on the main thread to cancel
     * running work. cancelled is set only by a CANCEL intent and is not cleared, so later LOAD or
     * EXPAND requests handled by the same instance also report a cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the current playlist outlives each service instance; LOAD and EXPAND replace it
     * and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio501668_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    // Intent creators.

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, so a load built here returns
        // the stored playlist however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////
    // IntentService lifecycle.
    ///////////////////////////////////////////////////////////////////

    public Audio501668_PlaylistManager() {
        super(Audio501668_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier intent is still running in onHandleIntent instead of waiting
        // behind it.
        if (intent != null && Audio501668_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save under way is not marked cancelled; an
        // expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so getStatus reports LOADING to other components during the blocking load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Defaults to one day.
            long maxAgeMillisecs =
                    intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The expander check means a cancelled earlier EXPAND in the same instance also marks
            // this load as cancelled.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed or cancelled
                        // load leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the static playlist, so a setCurrentPlaylist call during expansion does
            // not change the input; its id is kept for the error broadcasts.
            Playlist playlistIn = currentPlaylist;
            if (playlistIn == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistInId = playlistIn.id;

            Playlist playlistOut = null;

            // Missing resource extras default to 0, which is passed straight to getStringArray
            // below.
            int filesResId =
                    intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
            int descResId =
                    intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId =
                    intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A save needs both the flag and a non-empty filename; for example, the flag set with
            // filename "" gives no save.
            boolean saveAfterExpanding = filename != null && !"".equals(filename) && save;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistIn.id);
                return;
            } else if (playlistIn != null) {
                Resources res = getResources();

                if (res != null) {
                    // Kept in the field so a CANCEL or onDestroy can cancel it while tracks are
                    // added; metadata is copied from the input so only the tracks differ.
                    expander = new Playlist.PlaylistBuilder(playlistIn.id, playlistIn.name);

                    if (expander != null) {
                        String[] uris = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descResId);
                        String[] types = res.getStringArray(typesResId);

                        expander.description = playlistIn.description;
                        expander.author = playlistIn.author;
                        expander.genre = playlistIn.genre;
                        expander.imageUrl = playlistIn.imageUrl;

                        playlistOut = expander.addTracks(uris, titles, descs, types).build();
                    }
                }
            }

            // A cancelled builder takes precedence over any output, so a cancel during the build
            // never publishes playlistOut.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistInId);
            } else {
                if (playlistOut != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is passed the expanded playlist, and the static playlist is
                    // replaced only afterwards.
                    AudioService.onPlaylistExpanded(playlistOut);

                    if (playlistOut != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistOut;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // Saving comes after the broadcast, so receivers learn of the expansion before
                    // the file write; savePlaylist sends its own SAVED or error broadcast.
                    if (saveAfterExpanding) savePlaylist(playlistOut, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistInId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            Playlist playlist = null;

            // With a null or empty filename the playlist stays null, and savePlaylist then reports
            // ERROR_SAVING.
            if (filename != null && !"".equals(filename))
                 playlist = getCurrentPlaylist();

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand(...)
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Playlist handling.
    ///////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and the preferences feed the static getStatus helpers.
        // commit() writes synchronously, so the new status is stored before the caller sends its
        // broadcast.
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status was ever stored, for example before the first request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status =
                PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the status currently in the field, so callers set the error status before calling; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
        // error broadcast; only a completed save returns early with SAVED.
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);

                // The loader field is reused for saving, and the SAVING status set just before
                // keeps onDestroy from cancelling it.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) return;
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        PlaylistStatus status;

        // Stored in the field before load() so CANCEL or onDestroy can mark it cancelled while the
        // file is read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so time spent reading does not add to the age.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancel returns null without changing status; a failure sets ERROR_LOADING.
                if (loader.isCancelled()) return playlist;
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms ago, the age
                // exceeds the max, so the result is STALE. A timestamp in the future gives a
                // negative age and is stale too.
                long ageMillisecs = nowMillisecs - loader.timestamp;

                if (maxAgeMillisecs > 0L
                        && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Read only after the age check passes; AudioService is told of the playlist
                // before onHandleIntent makes it current.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }
}
