/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * The playlist being worked on lives in a static field: load and expand replace it, and save
 * writes it to a file. Expand needs a current playlist. Cancellation arrives through
 * onStartCommand on the main thread, which flags the active loader or builder; onHandleIntent
 * checks those flags after its work returns.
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

public class Audio501653_PlaylistManager extends IntentService {

	final public static String ACTION_LOAD = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.action.LOAD";
	final public static String ACTION_EXPAND = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.action.EXPAND";
	final public static String ACTION_SAVE = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.action.SAVE";
	final public static String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.action.CANCEL";

	final public static String BROADCAST_PLAYLIST_LOADED = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_PLAYLIST_SAVED = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_ERROR = "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.broadcast.ERROR";
	
	final public static String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	final public static String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final public static String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	final public static String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final public static String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final public static String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";

	/**
	 * 86,400,000 ms. This is the LOAD max age used when the intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	final public static long MILLISECS_PER_DAY = 24L * 3600L * 1000L;
	
	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and builder are kept in fields so that onStartCommand and onDestroy, running on the
	 * main thread, can cancel the work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelRequested;

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service for as long as
	 * the process lives.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;	
	
	public Audio501653_PlaylistManager() {
		super("Audio501653_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio501653_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Prefix shared by the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager.";
	}
	
	/**
	 * The name is stored under "STATUS" with commit, which writes synchronously, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null)
			return;
		ed.putString("STATUS", status.name());
		ed.commit();
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501653.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return status;
		if (!prefs.contains("STATUS"))
			return status;
		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left alone while SAVING, so only load-phase loaders are marked cancelled. A
	 * pending or running builder is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent_) {
		// A null intent returns without touching the status.
		if (intent_ == null)
			return;
		final String action = intent_.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent_.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent_.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes precedence over any result and overwrites the status
				// loadPlaylist left. The builder check also catches a builder cancelled during an
				// earlier expand.
				if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status is already FRESH here. The playlist becomes current before the
				// broadcast is sent, so receivers that call getCurrentPlaylist see the new one.
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					if (playlist != null)
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist old = getCurrentPlaylist();
			Playlist playlist = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			// Callers must supply all four array resource IDs. A missing extra leaves 0, which
			// getStringArray rejects with Resources.NotFoundException.
			int fileArrayId = 0, titleArrayId = 0;
			int descriptionArrayId = 0;
			int trackTypeArrayId = 0;
			// Captured up front so the error broadcasts sent after building can still name the
			// playlist being expanded.
			String oldPlaylistId = null;
			if (old != null)
				oldPlaylistId = old.id;
			if (old != null) {
				fileArrayId = intent_.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				titleArrayId = intent_.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				descriptionArrayId = intent_.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypeArrayId = intent_.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent_.getStringExtra(
						EXTRA_FILENAME);
				// saving is only requested when a non-empty filename was given
				saveAfterExpanding = filename != null && !"".equals(filename)
						&& intent_.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (old != null) {
				// A cancel that arrived before building starts ends the expand without touching
				// resources.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The builder is kept in a field so onStartCommand can cancel it
						// mid-build. userId, folder, author and category are copied from the old
						// playlist.
						builder = new Playlist.PlaylistBuilder(old.id, old.name);
						if (builder != null) {
							String[] fileEntries = res
									.getStringArray(fileArrayId);
							String[] titleEntries = res
									.getStringArray(titleArrayId);
							String[] descriptionEntries = res
									.getStringArray(descriptionArrayId);
							String[] trackTypeEntries = res
									.getStringArray(trackTypeArrayId);
							builder.userId = old.userId;
							builder.folder = old.folder;
							builder.author = old.author;
							builder.category = old.category;
							playlist = builder
									.addTracks(
											fileEntries,
											titleEntries,
											descriptionEntries, 
											trackTypeEntries)
									.build();
						}
					}
				}
				// A builder cancelled mid-build yields CANCELLED_EXPANDING even if build returned
				// a playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				// On success the order is: status EXPANDED, AudioService notified, current
				// playlist replaced, broadcast sent, then the optional save. A save sends a second
				// broadcast and leaves the status at SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the expanded playlist, before it becomes current.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						if (playlist != null)
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself. With no current playlist or no filename, it
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent_
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread for every start request, before super queues the intent for
	 * onHandleIntent. A cancel therefore takes effect at once instead of waiting behind queued
	 * work. stopSelf asks for the service to be destroyed, and onDestroy repeats the cancellation
	 * of a running builder.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException, and sets
	 * the matching status in every case except cancellation. A cancelled load leaves the status at
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// The clock is read before loading. Example: with a one-day max age (86,400,000) and a
			// file timestamp two days old, age is 172,800,000, which exceeds the limit, so the
			// result is STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled())
				return null;
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = (now - loader.timestamp);
			// A maxAgeMillis of 0 or less disables the check. A negative age, meaning a timestamp
			// in the future, also counts as stale.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before the caller makes this playlist current.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		// Every failure path reaches this point: a null playlist, a null or empty filename, or an
		// IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status name, so receivers can tell a cancellation from a failure. Filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent err = new Intent();
		err.setAction(BROADCAST_ERROR);
		err.addCategory(Intent.CATEGORY_DEFAULT);
		err.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			err.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(err);
		return;
	}
}
