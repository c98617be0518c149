package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * IntentService that loads, expands and saves the currently active
 * playlist and sends broadcasts about the results.
 */
public class Audio501667_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names derive from this prefix; getActionPrefix returns the same text as
	 * a literal, so the two must change together.
	 */
	private static final String ACTION_PREFIX = "com.r.n.b.musik.hip.hop.Audio501667" +
			".PlaylistManager.";

	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own prefix without "Audio501667"; senders must use these constants
	 * rather than building keys from ACTION_PREFIX.
	 */
	public static final String EXTRA_PREFIX = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +	"PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int before widening to long. It applies
	 * only when a load intent omits EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	private static final String prefsFileName = "com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a cancel intent in onStartCommand and read by the worker thread; never reset to false
	 * on this instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Empty constructor.
	 */
	public Audio501667_PlaylistManager() {
		super("Audio501667_PlaylistManager");
	}

	/**
	 * Create an Intent that will load the playlist whose filename is provided.
	 *
	 * @param context the context to make the Intent in
	 * @param filename the filename of the playlist to load
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio501667_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns the staleness check off, since loadPlaylist checks age only when it is
		// positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 means no expiry
		return intent;
	}

	/**
	 * Load a playlist from the presumed valid filename provided.
	 *
	 * @param filename a filename for the playlist to load
	 * @param maxAgeMillisecs if positive, a playlist whose timestamp is older than this
	 * 	many milliseconds (or lies in the future) is not loaded, and the status will be
	 * 	set to STALE
	 * @return the playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		// Stored in the field before opening, so a cancel arriving mid-load can reach this loader.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Sampled before open. For example, a timestamp 2,000 ms before this with maxAge
				// 1,000 gives staleness 2,000, so STALE; a timestamp in the future gives a
				// negative value and is STALE as well.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A failed load sets ERROR_LOADING; onHandleIntent reports cancellation from
				// loader.isCancelled().
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long staleness = now - loader.timestamp;

				if (maxAgeMillisecs > 0 && (staleness < 0 || staleness > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;

			} catch (FileNotFoundException e) {
				// A missing file gets NOT_FOUND, kept apart from read errors; both return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get the current status from shared preferences.
	 *
	 * @param context a ContextWrapper
	 * @return the current status of this class
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsFileName, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored name must match an enum constant: valueOf throws for any other name, so
			// renaming a constant breaks statuses saved earlier.
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.";
	}

	/**
	 * Set the current playlist. (This is usually used when the playlist was loaded by
	 * another object.)
	 *
	 * @param playlist the Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the provided playlist under the provided filename.
	 *
	 * @param playlist the playlist to save
	 * @param filename the filename to save it under
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist covers a save request made while nothing is loaded.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any load loader; onDestroy skips cancelling the loader while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status in shared preferences.
	 *
	 * @param status the PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reports this.status. commit writes
		// synchronously, so readStatus elsewhere sees the new value at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast with the current (error) status.
	 *
	 * @param filename the filename related to the error, if any
	 * @param id the playlist id related to the error, if any
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the currently loaded Playlist (might be null if not loaded).
	 *
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if this object is expanding the current playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These read shared preferences, not the field, so they answer for whichever instance last
		// wrote a status.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if this object is loading a playlist or expanding the current one
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if this object is saving or expanding the current playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so none may be sent before
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before validation so isLoadingOrExpanding is true for the whole request,
				// including failures.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over the result: a playlist that was read is discarded if any
				// cancel flag is set.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success; a failed or stale load keeps the previous
						// current playlist.
						currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
				} else {
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(outIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean saveAfterExpanding = false;
				Playlist outPlaylist = null;
				String pid = currentPlaylist.id;
				// All four ids are passed to getStringArray unchecked, so callers must supply each
				// one; 0 is no valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				saveAfterExpanding = filename != null && !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						if (currentPlaylist != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						}
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descrs = resources.getStringArray(descrsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = currentPlaylist.author;
							expander.url = currentPlaylist.url;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							outPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
						}
					}
				}
				// The expander may be cancelled from the main thread while tracks are added, so
				// that is reported instead of a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
					return;
				}
				if (outPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist; the field is replaced just after.
					AudioService.onPlaylistExpanded(outPlaylist);
					if (outPlaylist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio501667_PlaylistManager.currentPlaylist = outPlaylist;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(outPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            	// handled in onStartCommand
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one by one, so it would reach the cancel only after the running work finished.
			if (Audio501667_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
