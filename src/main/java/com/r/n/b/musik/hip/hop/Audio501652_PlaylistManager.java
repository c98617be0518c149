package com.r.n.b.musik.hip.hop;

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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists.
 * 
 * @see IntentService
 */
public class Audio501652_PlaylistManager extends IntentService {

	/** The playlist we are currently working with. */
	private static Playlist currentPlaylist;

	/**
	 * Returns the prefix of the actions and broadcasts of this service.
	 * 
	 * @return The prefix.
	 */
	public static String getPrefix() {
		// The action constants and broadcast actions all start with this prefix. The extra keys do
		// not: they start with "com.r.n.b.musik.hip.hop.PlaylistManager.extra.", so matching on
		// this prefix never finds an extra.
		return "com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.";
	}

	/**
	 * onHandleIntent compares actions with equals(), so callers must send exactly these strings.
	 * CANCEL is also intercepted in onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD = "com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.action.CANCEL";

	/** Holds the {@link Playlist.PlaylistLoader} to use to load a playlist. */
	private volatile Playlist.PlaylistLoader mLoader;

	/** Holds the {@link Playlist.PlaylistBuilder} to use to expand a playlist. */
	private volatile Playlist.PlaylistBuilder mExpander;

	/** Whether loading or expanding has been cancelled. */
	private volatile boolean mCancelled;

	/**
	 * Holds the {@link LocalBroadcastManager} to use to send local broadcast
	 * messages.
	 */
	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Holds the current status of the playlist we are working with.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 */
	public Audio501652_PlaylistManager() {
		// IntentService handles intents one at a time on a single worker thread, so load, expand
		// and save never overlap within one instance.
		super("Audio501652_PlaylistManager");
	}

	/**
	 * Creates and returns an {@link Intent} to load a playlist.
	 * 
	 * @param context
	 *            {@link Context} to use to create the Intent.
	 * @param file
	 *            File to load the playlist from.
	 * 
	 * @return The created Intent.
	 */
	static Intent createLoadIntent(Context context, String file) {
		// The intent names this class explicitly, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio501652_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", file);
		// Force load the playlist by setting maximum age of zero.
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename
	 *            File to read from.
	 * @param maxAgeMillisecs
	 *            Maximum age of the existing file in milliseconds. If zero,
	 *            loading is forced, no matter what the timestamp of the file.
	 * 
	 * @return The loaded playlist or {@code null} if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A null result covers cancel, loader failure, stale file, missing file and I/O error. On
		// cancel no status is written here, so the status stays as the caller set it; a failure
		// sets ERROR_LOADING.
		Playlist playlist = null;
		// A new loader is made for each call. mLoader is volatile so that onStartCommand and
		// onDestroy, on the main thread, can mark it cancelled while load() runs here.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				// The time is taken before loading, so the time spent in load() does not count
				// toward the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				mLoader.load(this, filename);
				// Nothing to return if loading was cancelled or failed.
				if (mLoader.isCancelled() || mLoader.isFailed()) {
					if (mLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// If a maximum age is specified, check the timestamp of the
				// file to see whether it is still fresh. Note that by
				// specifying a maximum age of zero, loading is forced, no
				// matter what the timestamp of the file.
				long age = currentTimeMillis - mLoader.timestamp;
				// With the 24-hour default of 86 400 000 ms, a file stamped 25 hours ago gives an
				// age of 90 000 000, which is STALE. A timestamp in the future gives a negative
				// age and is also STALE. A maxAge of 0 skips the whole check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Get the loaded playlist, which may be null.
					playlist = mLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// This is called even when getPlaylist() returned null.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; in the reverse order this would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last {@link PlaylistStatus} status from the shared preferences.
	 * 
	 * @param contextWrapper
	 *            {@link ContextWrapper} to use to read the preferences.
	 * 
	 * @return The last status read.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// This returns UNKNOWN when nothing is stored. valueOf() throws IllegalArgumentException
		// if the stored name matches no PlaylistStatus constant, for example after a constant is
		// renamed.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match setStatus().
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            {@link Playlist} to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it outlives the service instance. EXPAND reads it, so a load or
		// a call to this method must come first.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the specified file.
	 * 
	 * @param playlist
	 *            {@link Playlist} to save.
	 * @param filename
	 *            File to write to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces mLoader, so a later CANCEL marks the save loader instead of the last
			// load loader.
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) {
				return;
			}
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
				mBroadcastManager.sendBroadcast(intent);
				// Returning here skips the error path below. That path is reached only on invalid
				// input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets and writes to the shared preferences the current playlist status.
	 * 
	 * @param status
	 *            {@link PlaylistStatus} status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is also persisted so that the static is...() queries can read it without a
		// service instance. commit() writes synchronously, so readStatus() sees the new value as
		// soon as this returns.
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a local broadcast message of an error.
	 * 
	 * @param filename
	 *            File being loaded or saved, if any, otherwise null.
	 * @param playlistId
	 *            {@link Playlist#id} ID of the playlist, if any, otherwise
	 *            null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is taken from mStatus, so callers must call setStatus() before broadcastError().
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null) {
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return The current {@link Playlist}, or {@code null}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether we are in the process of expanding.
	 * 
	 * @param contextWrapper
	 *            Context to use to read shared preferences.
	 * 
	 * @return {@code true} if in the process of expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These queries read the persisted status, not mStatus. A status such as EXPANDING stays
		// stored until the next setStatus(), even after the service is gone.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether we are in the process of loading or expanding.
	 * 
	 * @param contextWrapper
	 *            Context to use to read shared preferences.
	 * 
	 * @return {@code true} if in the process of loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether we are in the process of saving or expanding.
	 * 
	 * @param contextWrapper
	 *            Context to use to read shared preferences.
	 * 
	 * @return {@code true} if in the process of saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		// broadcastError() and savePlaylist() use mBroadcastManager, which relies on onCreate()
		// running before onHandleIntent().
		super.onCreate();
		// Get the LocalBroadcastManager instance.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any active play list operations.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
			if (mLoader.isPending() || mLoader.isRunning()) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null) {
			if (mExpander.isPending() || mExpander.isRunning()) {
				mExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted after its process
		// was killed.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding() reports true for the whole
			// load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME");
			// If extras has been supplied for a maximum age of playlist file to
			// load, use it, otherwise fall back to 24 hours in milliseconds.
			long maxAgeMillisecs = intent.getLongExtra(
					"com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				// Synchronously performs the loading.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel takes precedence over a loaded playlist. mCancelled is only ever set to
				// true, so once a cancel arrives, every later load in this instance also ends as
				// CANCELLED_LOADING.
				if (mCancelled || (mLoader != null && mLoader.isCancelled())
						|| (mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Note: If playlist is null, then either the file doesn't exist,
				// it is stale or an I/O error occurred.
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(
								"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is made current before the broadcast, so receivers calling
						// getCurrentPlaylist() see it.
						setCurrentPlaylist(playlist);
						localIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						mBroadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// Broadcast message of the failure to load the playlist.
					Intent localIntent = new Intent();
					localIntent.setAction(
							"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell the reason apart by STATUS: NOT_FOUND, STALE, ERROR_LOADING
					// or FRESH when getPlaylist() returned null.
					localIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS", mStatus.name());
					localIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
					mBroadcastManager.sendBroadcast(localIntent);
				}
			} else {
				// This branch handles a FILENAME extra that is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept here for the error broadcasts below.
			String playlistId = playlist.id;
			// Resource IDs of the string arrays to expand the playlist from.
			Playlist expandedPlaylist = null;
			// Each resource id defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException out of onHandleIntent, so all four extras must be
			// supplied.
			int filesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent
					.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent
					.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			// If extras has been supplied for a filename, use it, otherwise
			// fall back to null.
			final String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME");
			final boolean saveAfterExpanding = filename != null && !"".equals(filename)
					&& intent.getBooleanExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
			if (mCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					mExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (mExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Copy the playlist's defaults to the expander before
						// expanding.
						mExpander.defaultTitle = playlist.defaultTitle;
						mExpander.numberedTitle = playlist.numberedTitle;
						mExpander.defaultDescription = playlist.defaultDescription;
						mExpander.numberedDescription = playlist.numberedDescription;
						expandedPlaylist = mExpander.addTracks(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expand() takes precedence over any result.
			if (mExpander != null && mExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// This is passed the expanded playlist, which becomes current just below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(
							"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					localIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					mBroadcastManager.sendBroadcast(localIntent);
				}
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If extras has been supplied for a filename, use it, otherwise
			// fall back to null.
			String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME");
			// A null current playlist or a missing filename ends as ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing. This is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the incoming intent is to cancel, cancel outstanding task, if any.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may be busy on the worker thread,
			// which is why the flags are volatile. The CANCEL intent is still queued by super and
			// does nothing there.
			mCancelled = true;
			if (mLoader != null) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mExpander != null) {
				mExpander.cancel();
			}
			// stopSelf() without a start id stops the service even while other intents are still
			// queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
