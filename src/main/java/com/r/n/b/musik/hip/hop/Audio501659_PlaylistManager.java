package com.r.n.b.musik.hip.hop;

import static com.r.n.b.musik.hip.hop.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages playlists.
 * It supports four actions:
 * <p><b>LOAD</b>: loads a playlist from a file. A playlist whose file is older
 *    than the requested maximum age is treated as stale and is not loaded.</p>
 * <p><b>EXPAND</b>: expands the current playlist with track data taken from
 *    string-array resources, and optionally saves it to a file afterwards.</p>
 * <p><b>SAVE</b>: saves the "current playlist" to a file.</p>
 * <p><b>CANCEL</b>: cancels any currently ongoing LOAD or EXPAND operation.</p>
 * <p>Results are broadcast within the application, and the latest status is
 *    kept in SharedPreferences.</p>
 */
public class Audio501659_PlaylistManager extends IntentService {
	// Constants -----------------------------------------------------------------------
	private static final String ACTION_PREFIX = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.";
	/**
	 * The status lives in this preferences file so the static readers below can see the last
	 * status from any ContextWrapper, even when no service instance is running.
	 */
	private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager";
	/**
	 * The enum's name() is stored under this key and parsed back with valueOf, so renaming a
	 * PlaylistStatus constant makes an older stored value throw IllegalArgumentException in
	 * readStatus.
	 */
	private static final String STATUS = "STATUS";

	private static final String LOAD_ACTION = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Field members -------------------------------------------------------------------
	/**
	 * Current playlist. This is the playlist that was loaded/expanded last.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The current state, if any, of playlist management.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Our LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set true when a cancellation request is received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Playlist loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Playlist expander.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// Static methods ------------------------------------------------------------------
	static Intent buildLoadIntent(Context c, String filename) {
		Intent j = new Intent(LOAD_ACTION,
			null, c, Audio501659_PlaylistManager.class);
		j.putExtra(FILENAME_EXTRA, filename);
		/*
		 * A MAX_AGE_MILLISECS of 0 disables the staleness check, so the playlist
		 * file is loaded whatever its age. Without it, a playlist file older
		 * than 24 hours is treated as stale.
		 */
		j.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return j;
	}

	/**
	 * This field is static, so it is shared by every instance. LOAD and EXPAND replace it before
	 * they broadcast.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs. A cancel leaves the status as the caller set it; a loader failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// The clock is read before loading, so age is measured from when loading began.
				long thisTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = thisTime - loader.timestamp;
					// A maxAge of 0 or less skips this check. With maxAge 86,400,000 and a file
					// stamped 25 hours earlier, age is 90,000,000, so the result is STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(STALE);
						playlist = null;
					} else {
						playlist = loader.read(this);
						setStatus(FRESH);
						// AudioService is told here, before onHandleIntent sets currentPlaylist
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Reads, from SharedPreferences, the last value saved into PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		PlaylistStatus s = UNKNOWN;
		// With no stored value, the result is UNKNOWN.
		if (prefs != null && prefs.contains(STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
		}
		return s;
	}
	
	// Methods -------------------------------------------------------------------------
	public Audio501659_PlaylistManager() {
		super("Audio501659_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast manager is ready for
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Cancel a running loader, unless the playlist is being saved: in that
		 * case the state is left alone.
		 */
		if (status != SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The 24-hour default applies only when the extra is absent. buildLoadIntent
				// always passes 0.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
					DateUtils.DAY_IN_MILLIS); // 24 hours
				// A null or empty filename fails at once, without a load attempt.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancel wins even if a playlist
					// was built.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) { // not cancelled
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
	                            /*
	                             * Set the current playlist before broadcasting
	                             * that it's ready to use
	                             */
								currentPlaylist = playlist;
								i.putExtra(FILENAME_EXTRA, filename);
								i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	                            /*
	                             * Broadcast within the application.
	                             */
								localBroadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason.
							i.putExtra(STATUS_EXTRA, status.name());
							i.putExtra(FILENAME_EXTRA, filename);
							localBroadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) { // EXPAND
				setStatus(EXPANDING);
				// EXPAND needs a current playlist. Without one, the error broadcast carries no
				// playlist id.
				Playlist source = currentPlaylist;
				if (source != null) {
					String sourceId = source.id;
					// Each of these ids must name a string-array resource, because getStringArray
					// throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descrResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist playlist = null;
					if (cancelled) {
						// cancelled: no playlist
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(source.id, source.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descrResId);
									String[] trackTypes = res.getStringArray(typesResId);
									// The volatile field is read once, so all the setup below goes
									// to the same expander.
									Playlist.PlaylistBuilder currentExpander = expander;
									currentExpander.path = source.name;
									currentExpander.trackType = source.trackType;
									currentExpander.description = source.description;
									// This adds the source's items to the expander's tracks.
									currentExpander.tracks.addAll(source.items);
									playlist = currentExpander.addTracks(files, titles, descriptions,
										trackTypes).build();
								}
							}
						}
					}
					// A cancel during expansion takes precedence over a successfully built
					// playlist.
					if (expander != null && expander.isCancelled()) { // cancelled successfully
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// call onPlaylistExpanded() with 'playlist'
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							/*
							 * Set the current playlist before broadcasting
							 * that it's ready to use
							 */
							currentPlaylist = playlist;
							i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
						// Now, have we also been asked to save the playlist to
						// a file?
						// If so, then do save.
						if (save) {
							// Saving starts only after EXPANDED has been broadcast, so the status
							// then moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylistTo(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) { // SAVE
				// With no current playlist, this ends in ERROR_SAVING and an error broadcast.
				setStatus(SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
                /*
                 * The current playlist is saved whether or not it has been
                 * expanded.
                 */
				savePlaylistTo(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) { // CANCEL
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, while onHandleIntent runs on the worker
			// thread. That is why CANCEL acts here, through the volatile fields, on a job already
			// in progress.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Filename and playlist id are added only when they are non-null. The current status always
	 * is.
	 */
	private void broadcastError(String filename, String sourceId) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			i.putExtra(FILENAME_EXTRA, filename);
		}
		if (sourceId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, sourceId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	private void savePlaylistTo(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// The loader field now holds a saving loader, and onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					Intent i = new Intent();
					i.setAction(PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Send the user's desired filename in the result, NOT
					// the filename contained within 'playlist'.
					i.putExtra(FILENAME_EXTRA, filename);
					localBroadcastManager.sendBroadcast(i);
					// Returning here skips the error path. Every other outcome, including an
					// IOException, falls through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Either no playlist or not saved
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Set the current status
		status = newStatus;
		// Save the status in SharedPreferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
}
