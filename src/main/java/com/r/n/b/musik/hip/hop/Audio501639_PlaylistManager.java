/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps one static current playlist that other code reads and replaces, and it reports progress
 * in two ways: a status name written to shared preferences, and local broadcasts. LOAD reads a
 * file through PlaylistLoader and can reject it by age. EXPAND rebuilds the current playlist from
 * four string-array resources and can then save it. SAVE writes the current playlist to a file. A
 * CANCEL request is caught in onStartCommand, which sets a volatile flag and cancels the active
 * loader or builder; onHandleIntent checks these after each long step.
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

public class Audio501639_PlaylistManager
extends IntentService {
    /**
     * Obtained in onCreate; every broadcast method relies on onCreate having already run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread uses it; savePlaylist also replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the running EXPAND, kept in a field so a CANCEL request or onDestroy can stop
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request in onStartCommand and never cleared here, so later requests to
     * this instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every service instance and by callers of getPlaylist and setPlaylist; LOAD and
     * EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio501639_PlaylistManager() {
        super("Audio501639_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the age check in
     * loadPlaylist, so the file loads whatever its timestamp; an intent without this extra gets
     * the 24-hour default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.LOAD", null, context, Audio501639_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader ends
     * cancelled or failed. When cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The new loader goes into the field before loading starts so a concurrent cancel can set
        // its state.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of
                // loading.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // A positive max age rejects playlists saved too long ago (or in the future).
                    long age = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before now,
                    // age exceeds the limit, so the status becomes STALE and nothing is read.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it can receive a playlist that onHandleIntent then reports as
                    // CANCELLED_LOADING.
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the private prefs file that setStatus writes and returns UNKNOWN when no status has
     * been stored; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the start of the action and broadcast strings; the extra keys use a different prefix
     * without the class number.
     */
    public static String getPrefix() {
        return "com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that a later EXPAND or SAVE will use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the field means a later onDestroy or CANCEL acts on this saving loader, not on
        // an earlier loading one.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // The status is set to SAVED before the PLAYLIST_SAVED broadcast, so receivers that
            // call readStatus see the final value.
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences.Editor editor = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager", 0);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
        }
        if (editor != null) {
            editor.putString("STATUS", this.status.name());
            editor.commit();
        }
    }

    /**
     * The ERROR broadcast carries the current status name, so the caller must set the failing
     * status first; the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they show the last value written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio501639_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio501639_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio501639_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so
        // destroying the service does not interrupt a save; an active builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is written first so isBusyLoading reports true while the file is read.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME");
            // An intent without this extra gets 86400000 ms (24 hours).
            long maxAgeMillis = intent.getLongExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Any of three cancel sources wins here, even if a playlist was loaded;
            // currentPlaylist is then left unchanged.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist changes only on success; PLAYLIST_LOADED carries the
                    // filename and the new playlist's id.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loaded);
                }
            } else {
                broadcast = new Intent();
                broadcast.setAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The status sent is usually the STALE, NOT_FOUND or ERROR_LOADING set in
                // loadPlaylist.
                broadcast.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs a current playlist from an earlier LOAD or from setPlaylist; without
            // one it ends with ERROR_EXPANDING and an ERROR broadcast with no extras.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // All four array ids must be supplied; a missing extra gives 0, and getStringArray
                // throws Resources.NotFoundException for an invalid id, which is not caught here.
                int filesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME");
                // The result is saved only when the flag is true and the filename is non-empty.
                if (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                // A cancel that arrived before building skips the resource reads entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Only the id, name, description, image URL, author and genre come from
                        // the source; the tracks are given by the four arrays.
                        this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistExpander = this.expander;
                            playlistExpander.description = source.description;
                            playlistExpander.imageUrl = source.imageUrl;
                            playlistExpander.author = source.author;
                            playlistExpander.genre = source.genre;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // This catches a cancel that arrived while the builder was running; the id was
                // captured earlier from the source.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // When saveAfterExpanding is set, savePlaylist then overwrites EXPANDED with
                    // SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist switches to it just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the shared playlist to the filename in the intent; a null playlist or a
            // missing filename ends with ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME"));
        } else if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a worker that is busy with an earlier request; the CANCEL intent is still queued by
        // super and ignored in onHandleIntent.
        if (intent != null && "com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
