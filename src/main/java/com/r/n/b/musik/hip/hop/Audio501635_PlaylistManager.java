/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. Each step's
 * status is written to private shared preferences, so other components can poll it through the
 * static status queries, and each outcome is reported as a local broadcast. A load reads a file
 * through a loader, checks the file's age and stores the result as the static current playlist. An
 * expand adds tracks from four string-array resources to that current playlist and can then save
 * it, and a save writes the current playlist to a file. A cancel intent is caught in
 * onStartCommand, before it is queued, so it can flag the work that is already running.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501635_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and builder of the request in progress. They live in fields so that onStartCommand
	 * and onDestroy can cancel them from the main thread. Each request replaces them, and nothing
	 * here clears them once the request ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared here. Once it is set, every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist. A
	 * successful load or expand replaces it, and expand and save work on it rather than on a
	 * playlist carried in the intent.
	 */
	private static Playlist currentPlaylist;
	public Audio501635_PlaylistManager() {
		super("Audio501635_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets
	 * the default of 86,400,000 ms (one day) in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(Audio501635_PlaylistManager.ACTION_LOAD, null,
			context, Audio501635_PlaylistManager.class);
		intent.putExtra(Audio501635_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio501635_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the loaded playlist, or null with the status set to the reason. When the loader
	 * reports it was cancelled, this returns null without touching the status, and onHandleIntent
	 * then notices the cancellation itself.
	 */
	@WorkerThread @Nullable private Playlist loadPlaylist(@NonNull final String fileName, final long maxAgeMillisecs) {
		Playlist playList = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before the load, so the age is measured from the start of this request.
				final long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (this.loader.isCancelled()) return null;
				if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = now - this.loader.timestamp;
				// Example: with max age 86,400,000 and a file stamped 90,000,000 ms before now,
				// the age is over the limit, so the status becomes STALE. A timestamp in the
				// future gives a negative age, which is also STALE. A max age of 0 or less skips
				// the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playList = this.loader.read(this);
				this.setStatus(PlaylistStatus.FRESH);
				// The audio service is told here, before onHandleIntent makes this the current
				// playlist and broadcasts it.
				AudioService.onPlaylistLoaded(playList);
			}
			catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playList;
	}
	/**
	 * Reads the persisted status, so callers need no running service. It returns UNKNOWN when
	 * nothing is stored. A stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	@SuppressWarnings("WeakerAccess") static PlaylistStatus getStatus(@NonNull final ContextWrapper contextWrapper) {
		PlaylistStatus playListStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio501635_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(Audio501635_PlaylistManager.SHARED_PREFERENCES_STATUS)) {
				playListStatus = PlaylistStatus.valueOf(sharedPreferences.getString(Audio501635_PlaylistManager.SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playListStatus;
	}
	public static String getActionPrefix() {
		return Audio501635_PlaylistManager.ACTION_PREFIX;
	}
	@SuppressWarnings("WeakerAccess") static void setCurrentPlaylist(final Playlist playlist) {
		Audio501635_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * Saves through a loader that wraps the playlist. Success sets SAVED and sends a saved
	 * broadcast. A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast that carries the file name.
	 */
	@WorkerThread private void savePlaylist(@Nullable final Playlist playlist, @Nullable final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Audio501635_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio501635_PlaylistManager.EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(intent);
				// This return keeps a successful save from falling into the error report below.
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	/**
	 * Keeps the in-memory status and the persisted copy in step. commit writes synchronously, so a
	 * getStatus call made right after this one sees the new value.
	 */
	private void setStatus(final PlaylistStatus playListStatus) {
		this.status = playListStatus;
		final SharedPreferences sharedPreferences = this.getSharedPreferences(Audio501635_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(Audio501635_PlaylistManager.SHARED_PREFERENCES_STATUS, playListStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The broadcast always carries the current status name, so receivers can tell which step
	 * failed. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(@Nullable final String fileName, @Nullable final String playListID) {
		final Intent intent = new Intent();
		intent.setAction(Audio501635_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio501635_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) intent.putExtra(Audio501635_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playListID != null) intent.putExtra(Audio501635_PlaylistManager.EXTRA_PLAYLIST_ID, playListID);
		this.broadcaster.sendBroadcast(intent);
	}
	@Nullable static Playlist getCurrentPlaylist() {
		return Audio501635_PlaylistManager.currentPlaylist;
	}
	/**
	 * These queries read the persisted status, so their answer reflects the last step that any
	 * instance recorded, even after the service has stopped.
	 */
	@SuppressWarnings("WeakerAccess") static boolean isExpanding(@NonNull final ContextWrapper contextWrapper) {
		final PlaylistStatus playListStatus = Audio501635_PlaylistManager.getStatus(contextWrapper);
		return playListStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(@NonNull final ContextWrapper contextWrapper) {
		final PlaylistStatus playListStatus = Audio501635_PlaylistManager.getStatus(contextWrapper);
		return playListStatus == PlaylistStatus.LOADING || playListStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(@NonNull final ContextWrapper contextWrapper) {
		final PlaylistStatus playListStatus = Audio501635_PlaylistManager.getStatus(contextWrapper);
		return playListStatus == PlaylistStatus.SAVING || playListStatus == PlaylistStatus.EXPANDING;
	}
	@Override public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before it delivers any intent, so every broadcast sent from
		// onHandleIntent finds this set.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled. A builder that is
		// pending or running is always cancelled.
		if (this.status != PlaylistStatus.SAVING)
			if (this.loader != null)
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		super.onDestroy();
	}
	/**
	 * Runs on the worker thread, one intent at a time in arrival order. A null intent or an
	 * unknown action does nothing.
	 */
	@Override protected void onHandleIntent(@Nullable final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio501635_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so queries report loading
				// from the start of the request.
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Audio501635_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(Audio501635_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				final Playlist playList = this.loadPlaylist(fileName, maxAgeMillisecs);
				// Checked after the load, because a cancel from onStartCommand can arrive while
				// the load is running. A cancelled builder left over from an earlier expand also
				// makes this load end as cancelled.
				if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				if (playList != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(Audio501635_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist gets this playlist.
					Audio501635_PlaylistManager.setCurrentPlaylist(playList);
					loadedIntent.putExtra(Audio501635_PlaylistManager.EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(Audio501635_PlaylistManager.EXTRA_PLAYLIST_ID, playList.id);
					this.broadcaster.sendBroadcast(loadedIntent);
				}
				else {
					final Intent intent2 = new Intent();
					intent2.setAction(Audio501635_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					intent2.putExtra(Audio501635_PlaylistManager.EXTRA_STATUS, this.status.name());
					intent2.putExtra(Audio501635_PlaylistManager.EXTRA_FILENAME, fileName);
					this.broadcaster.sendBroadcast(intent2);
				}
			}
			else if (Audio501635_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expand works on the static current playlist, so an earlier load must have
				// succeeded in this process. Otherwise the request ends with ERROR_EXPANDING.
				final Playlist playList = Audio501635_PlaylistManager.getCurrentPlaylist();
				@Nullable String PlaylistID = null;
				if (playList == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				PlaylistID = playList.id;
				// All four ids must name string-array resources. A missing extra is read as 0,
				// which getStringArray cannot resolve.
				final int filesResID = intent.getIntExtra(Audio501635_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(Audio501635_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(Audio501635_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(Audio501635_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(Audio501635_PlaylistManager.EXTRA_FILENAME);
				// Example: the flag set with no file name gives false, so the expanded playlist is
				// kept only in memory.
				final boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(Audio501635_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlistExpanded = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playList.id);
					return;
				}
				else if (playList != null){
					final Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field so a cancel from onStartCommand can reach it while
						// addTracks or build runs. The playlist's id, name and existing track
						// arrays are assigned to it before the new arrays are added.
						this.expander = new Playlist.PlaylistBuilder(playList.id, playList.name);
						if (this.expander != null) {
							final String[] tracksFiles = resources.getStringArray(filesResID);
							final String[] tracksTitles = resources.getStringArray(titlesResID);
							final String[] tracksDescriptions = resources.getStringArray(descriptionsResID);
							final String[] tracksTypes = resources.getStringArray(trackTypesResID);
							this.expander.files = playList.files;
							this.expander.titles = playList.titles;
							this.expander.descriptions = playList.descriptions;
							this.expander.trackTypes = playList.trackTypes;
							playlistExpanded = this.expander.addTracks(tracksFiles, tracksTitles, tracksDescriptions, tracksTypes).build();
						}
					}
				}
				// A cancel that arrives during the build is reported here, using the id of the
				// playlist the expand started from.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, PlaylistID);
					return;
				}
				if (playlistExpanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told first. Then the expanded playlist becomes current
					// and is broadcast, and only after that is it saved, so a saved broadcast
					// always comes after the expanded one.
					AudioService.onPlaylistExpanded(playlistExpanded);
					if (playlistExpanded != null) {
						final Intent intent2 = new Intent();
						intent2.setAction(Audio501635_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						Audio501635_PlaylistManager.setCurrentPlaylist(playlistExpanded);
						intent2.putExtra(Audio501635_PlaylistManager.EXTRA_PLAYLIST_ID, playlistExpanded.id);
						this.broadcaster.sendBroadcast(intent2);
					}
					if (saveAfterExpanding) this.savePlaylist(playlistExpanded, fileName);
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, PlaylistID);
				}
			}
			else if (Audio501635_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio501635_PlaylistManager.getCurrentPlaylist();
				final String fileName = intent.getStringExtra(Audio501635_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, fileName);
			}
			else if (Audio501635_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread for each start, before the intent is queued. A cancel therefore
	 * reaches the running loader and builder at once instead of waiting behind them. The cancel
	 * intent is still passed to the queue, where onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(@Nullable final Intent intent, final int flags, final int startId) {
		if (intent != null && Audio501635_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Action names and extra keys are built from these prefixes. Senders and receivers must use
	 * these constants for their intents to match.
	 */
	private static final String ACTION_PREFIX = "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.r.n.b.musik.hip.hop.PlaylistManager.";
	/**
	 * Name of the preferences file that both setStatus and getStatus use.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager";
	@SuppressWarnings("WeakerAccess") static final String EXTRA_FILENAME = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = Audio501635_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";
	private static final String ACTION_LOAD = Audio501635_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = Audio501635_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = Audio501635_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = Audio501635_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = Audio501635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = Audio501635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = Audio501635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = Audio501635_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = Audio501635_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
}
