/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to listeners in the same process through LocalBroadcastManager. Load,
 * expand and save record their progress and result as a PlaylistStatus, both in a volatile field
 * and in private SharedPreferences, so the static helpers can read the latest state from any
 * context without a service instance. The loaded or expanded playlist is kept in a static field
 * that expand and save read, so they only have something to work on after a successful load, an
 * expand, or a call to setCurrentPlaylist. Cancel requests are caught in onStartCommand, before
 * they reach the work queue, and mark the running loader and expander as cancelled.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio501660_PlaylistManager extends IntentService {

  /**
   * Actions
   */

  /**
   * Load a playlist from disk
   */
  static final String ACTION_LOAD_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.action.LOAD";
  /**
   * Save a playlist to disk
   */
  static final String ACTION_SAVE_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.action.SAVE";
  /**
   * Cancel a running playlist operation
   */
  static final String ACTION_CANCEL_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.action.CANCEL";
  /**
   * Expand the current playlist with files, titles, descriptions and track types from resources
   */
  static final String ACTION_EXPAND_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.action.EXPAND";

  /**
   * Broadcasts returning the results of each operation
   */
  static final String PLAYLIST_LOADED_BROADCAST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Sent with STATUS_PARAM and FILENAME_PARAM when a load ends without a playlist and was not
   * cancelled; the status then says why, such as STALE, NOT_FOUND or ERROR_LOADING.
   */
  static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_SAVED_BROADCAST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_EXPANDED_BROADCAST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Sent for bad input, cancellation and failed expand or save; it always carries STATUS_PARAM,
   * and FILENAME_PARAM or PLAYLIST_ID_PARAM only when the caller knows them.
   */
  static final String PLAYLIST_ERROR_BROADCAST = "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.ERROR";

  /**
   * Parameters
   */
  static final String MAX_AGE_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String FILENAME_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
  // For broadcasts
  static final String STATUS_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
  /**
   * Filled with playlist.id on the loaded and expanded broadcasts, and on expand errors once the
   * working playlist is known.
   */
  static final String PLAYLIST_ID_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
  // For use with ACTION_EXPAND_PLAYLIST
  static final String FILES_RES_ID_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
  /**
   * The four resource ids each name a string array; they are read together and passed in the order
   * files, titles, descriptions, track types to PlaylistBuilder.addTracks.
   */
  static final String TITLES_RES_ID_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
  static final String DESCRIPTIONS_RES_ID_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String TRACK_TYPES_RES_ID_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  // Save after expanding and adding descriptions, titles, etc.?
  static final String SAVE_AFTER_EXPANDING_PARAM = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Hold the current playlist as our primary point of access
  private static Playlist currentPlaylist;
  /**
   * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
   * it, so status must be set before those broadcasts are sent. Volatile because the main thread
   * reads it in onDestroy while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel request on the main thread; the worker checks it after a load and before
   * building an expanded playlist.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the current load or save so that a cancel request or onDestroy on the main
   * thread can set its state to CANCELLED.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the builder of the current expand so that a cancel request or onDestroy can call
   * cancel() on it while it runs.
   */
  private volatile Playlist.PlaylistBuilder expander;
  // Our broadcaster
  private LocalBroadcastManager broadcaster;

  /**
   * Creates an {@link Audio501660_PlaylistManager}.
   */
  public Audio501660_PlaylistManager() {
    // The name is given to IntentService for its worker thread.
    super("Audio501660_PlaylistManager");
  }

  /**
   * Creates an intent that starts this service to load the given playlist file.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent aimed at this service, with the load action and no data URI.
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio501660_PlaylistManager.class);
    intent.putExtra(FILENAME_PARAM, filename);
    // Always load the file, so set max age to 0
    intent.putExtra(MAX_AGE_PARAM, 0L);
    return intent;
  }

  /**
   * Handle action LOAD_PLAYLIST in the provided background thread with the provided
   * parameters.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    // Returns the read playlist only when the loader neither was cancelled nor failed and the file
    // passes the age check; otherwise it returns null and leaves the reason in status, except
    // after a cancel, where LOADING stays.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before load(), and age is measured against loader.timestamp. A
        // negative age, such as after the clock moves back, also counts as stale.
        long now = System.currentTimeMillis();
        loader.load(Audio501660_PlaylistManager.this, filename);
        // A cancelled loader returns null without changing the status; a failed one sets
        // ERROR_LOADING.
        if (!loader.isCancelled()) {
          if (!loader.isFailed()) {
            long ageMilliseconds = now - loader.timestamp;
            // A maxAge of 0, as createLoadIntent sends, skips the check. With 86,400,000 ms, a
            // file stamped 90,000,000 ms before now is 3,600,000 ms too old and becomes STALE.
            if (maxAge > 0) {
              if (ageMilliseconds < 0 || ageMilliseconds > maxAge) {
                setStatus(PlaylistStatus.STALE);
                return null;
              }
            }
            // The file is read only after the age check, so a stale file is never parsed.
            playlist = loader.read(Audio501660_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent replaces currentPlaylist and sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before its superclass IOException, so a missing file
        // gives NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns the last status of the playlist manager saved in preferences
   *
   * @return the saved status, or UNKNOWN if none was saved
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    // Uses the same preferences file and STATUS key as setStatus; the stored name goes through
    // valueOf, which throws IllegalArgumentException for a name not in PlaylistStatus.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(
        "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * This prefix matches the four actions and five broadcasts, but not the extras, whose keys use a
   * shorter prefix.
   */
  static public String getActionPrefix() {
    return "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.";
  }

  /**
   * Replaces the static playlist that later expand and save requests work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
   * broadcast that may carry no filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The save replaces the loader field; onDestroy skips cancelling it because status is SAVING
    // at this point.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      // On success the status becomes SAVED before the saved broadcast; an IOException gives
      // ERROR_SAVING and an error broadcast instead.
      loader.save(Audio501660_PlaylistManager.this, filename);
      setStatus(PlaylistStatus.SAVED);
      // Broadcast that playlist was saved
      Intent localIntent =
      new Intent();
      localIntent.setAction(PLAYLIST_SAVED_BROADCAST);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(FILENAME_PARAM, filename);
      broadcaster.sendBroadcast(localIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Update the status saved in preferences
   *
   * @param status the new status
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set first, then the preferences; commit() writes at once and blocks the worker,
    // so the static helpers see the new status as soon as this returns.
    this.status = status;
    SharedPreferences settings = this.getSharedPreferences(
        "com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the status field for STATUS_PARAM, so callers call setStatus first; null filename or id
   * leaves that extra out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent =
    new Intent();
    localIntent.setAction(PLAYLIST_ERROR_BROADCAST);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(STATUS_PARAM, status.name());
    if (filename != null) {
      localIntent.putExtra(FILENAME_PARAM, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(PLAYLIST_ID_PARAM, playlistId);
    }
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * The static playlist is shared by all instances and outlives the service object within the
   * process.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the stored status instead of the field, so they work from any
   * ContextWrapper without a service instance.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast path finds the broadcaster
    // set.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in the middle of a save is left alone, while a pending or running load is marked
    // CANCELLED.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // A pending or running expand is cancelled through its builder.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      // LOADING is recorded before the filename is checked, so readers see it briefly even when
      // bad input turns it into ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(FILENAME_PARAM);
      // Without the extra the maximum age is 86,400,000 ms, that is 24 hours; createLoadIntent
      // always sends 0, which turns the age check off.
      final long maxAge = intent.getLongExtra(MAX_AGE_PARAM, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAge);
      // Checked after the load returns: any of the three flags gives CANCELLED_LOADING and an
      // error broadcast, and a playlist that was read is dropped.
      if (cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // currentPlaylist is replaced only when a playlist came back, and the broadcast then carries
      // both the filename and the playlist id.
      if (playlist != null) {
        // Broadcast that playlist was loaded
        if (playlist != null) {
          Intent localIntent =
          new Intent();
          localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          localIntent.putExtra(FILENAME_PARAM, filename);
          localIntent.putExtra(PLAYLIST_ID_PARAM, playlist.id);
          broadcaster.sendBroadcast(localIntent);
        }
      } else {
        // Broadcast that playlist was not loaded
        Intent localIntent =
        new Intent();
        // STATUS_PARAM carries the reason left by loadPlaylist, so receivers can tell a stale file
        // from a missing or unreadable one.
        localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS_PARAM, status.name());
        localIntent.putExtra(FILENAME_PARAM, filename);
        broadcaster.sendBroadcast(localIntent);
      }
    } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      // Builds a new playlist from the current playlist's id, name, genre, language, category and
      // source plus tracks from four string arrays.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      Resources resources;
      // A local copy, so a setCurrentPlaylist call during the build does not change which playlist
      // is expanded.
      Playlist workingPlaylist = currentPlaylist;
      if (workingPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = workingPlaylist.id;
      // All four ids are needed: a missing extra defaults to 0, which getStringArray cannot
      // resolve and answers with Resources.NotFoundException.
      final int filesResId = intent.getIntExtra(FILES_RES_ID_PARAM, 0);
      final int titlesResId = intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
      final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
      final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM, 0);
      final String filename = intent.getStringExtra(FILENAME_PARAM);
      // A null or empty filename turns off saving.
      final boolean saveAfterExpanding =
      filename != null && !"".equals(filename) &&
      intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);
      // Abort if expand was cancelled
      if (cancelled) {
        // A cancel seen before building gives CANCELLED_EXPANDING, with the playlist id in the
        // error broadcast.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, workingPlaylist.id);
        return;
      } else {
        // Otherwise do the actual work of expanding the playlist
        if (workingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        resources = getResources();
        if (resources != null) {
          this.expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.name);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Metadata is copied so the expanded playlist keeps the working playlist's genre,
            // language, category and source.
            expander.genre = workingPlaylist.genre;
            expander.language = workingPlaylist.language;
            expander.category = workingPlaylist.category;
            expander.source = workingPlaylist.source;
            // Our playlist
            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Abort if building was cancelled
      if (this.expander != null && this.expander.isCancelled()) {
        // Reached when cancel() hit the builder during addTracks or build; any playlist it
        // returned is dropped.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null) {
        // The order is status EXPANDED, AudioService, the expanded broadcast with the new
        // currentPlaylist, then the optional save, whose own broadcast and status follow.
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the newly built playlist.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          // Broadcast that playlist was expanded
          Intent localIntent =
          new Intent();
          localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          localIntent.putExtra(PLAYLIST_ID_PARAM, playlist.id);
          broadcaster.sendBroadcast(localIntent);
        }
        if (saveAfterExpanding) {
          // Saves the new playlist, which is by now also currentPlaylist.
          savePlaylist(playlist, filename);
        }
      } else {
        // Reached when resources or the builder were null or build returned null.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      // Saves whatever currentPlaylist holds, so a save with nothing loaded or expanded ends as
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(FILENAME_PARAM);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
    // only sees it after the running job ends, so cancelling is done here; then the service asks
    // to stop.
    if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The super call queues every intent for the worker; a cancel intent reaches onHandleIntent
    // and does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}
