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
 * A service that loads, expands and saves playlists in the background.
 * <p>
 * Results are reported through local broadcasts.
 *
 */
public class Audio501646_PlaylistManager extends IntentService {
	/**
	 * Actions, broadcasts and extras are matched by exact string, so senders and receivers must
	 * use these constants.
	 */
	static final String ACTION_LOAD_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written in onStartCommand on the main thread and read on the worker thread that runs
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/*
	 * Single-element cache of the last loaded or expanded Playlist.
	 */
	private static com.r.n.b.musik.hip.hop.Playlist lastPlaylist;

    /**
     * Stores the playlist in the single-element static cache.
     *
     * @param playlist The Playlist
     */
	static void setLastPlaylist(com.r.n.b.musik.hip.hop.Playlist playlist) {
		Audio501646_PlaylistManager.lastPlaylist = playlist;
	}

    /**
     * Retrieves the Playlist held in the static cache.
     *
     * @return the cached Playlist
     */
	static com.r.n.b.musik.hip.hop.Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Utility method to construct an Intent to load a playlist.
	 * @return an Intent
	 *
	 * @param context A Context in which to construct the Intent
	 * @param filename The name of the playlist file
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio501646_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so loads started here never report STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist, catching the exceptions that might be thrown:
	 * FileNotFoundException and IOException.
	 *
	 * @return the loaded playlist, or null if loading was stopped, the file
	 * was stale or not found, or an error occurred
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the time spent opening does not count towards the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled()) {
					playlist = null;
				} else if (loader.isFailed()) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: now 90,000,000 and lastModified 2,000,000 give an age of
					// 88,000,000, above the one-day default, so STALE.
					final long age = (now - loader.timestamp);

					/*
					 * A negative age (timestamp in the future) also counts as
					 * stale.
					 */
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// Only a fresh load reaches AudioService; stale, missing or failed loads
						// do not.
						com.r.n.b.musik.hip.hop.AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieve the last playlist status, read from the SharedPreferences on
	 * disk. The status may indicate the last thing we did, or still be doing
	 * it, in the case of loading/expanding/saving.
	 *
	 * @param context A Context used to access SharedPreferences
	 *
	 * @return the PlaylistStatus, whatever it is
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		// The status lives in SharedPreferences so static callers with any ContextWrapper can read
		// it without the service instance.
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			s = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	/**
	 * @return the name prefix used by this service
	 */
	public static String getPrefix() {
		return "com.r.n.b.musik.hip.hop.Audio501646.PlaylistManager.";
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Save a playlist, catching the IOException that might be thrown and
	 * broadcasting an error if saving fails.
	 *
	 * @param playlist The playlist to be saved
	 * @param filename The name of the playlist file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
		// nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status and persists it to the SharedPreferences.
	 *
	 * @param status the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// broadcastError reads this field, so the status must be set before broadcasting an error.
		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status, with the playlist path and
	 * id if provided.
	 *
	 * @param filename null or the playlist path
	 * @param id null or the Playlist id
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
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
	 * Default constructor
	 */
	public Audio501646_PlaylistManager() {
		super("Audio501646_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Cancel a running loader or expander, but not while saving.
		 */
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents are handled one at a time on the worker thread; only CANCEL is acted on earlier,
		// in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist that finished loading after a
					// cancel is reported as CANCELLED_LOADING and not broadcast as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent toSend = new Intent();
							toSend.setAction(BROADCAST_PLAYLIST_LOADED);
							toSend.addCategory(Intent.CATEGORY_DEFAULT);

							/*
							 * Put the Playlist in the cache.
							 */
							setLastPlaylist(playlist);

							toSend.putExtra(EXTRA_FILENAME, filename);
							toSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Sent after setLastPlaylist, so a receiver calling getLastPlaylist
							// gets this playlist.
							broadcastManager.sendBroadcast(toSend);
						}
					} else {
						final Intent toSend = new Intent();
						toSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						toSend.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, e.g. STALE or NOT_FOUND.
						toSend.putExtra(EXTRA_STATUS, status.name());
						toSend.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(toSend);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the cached playlist, so a successful load or a
				// setLastPlaylist call must come first.
				final Playlist playlist = getLastPlaylist();
				Playlist expanded = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Taken from the source playlist so error broadcasts can name it even when
					// expansion fails.
					final String id = playlist.id;

					// All four IDs are needed: 0 is never a valid resource ID, and getStringArray
					// throws Resources.NotFoundException for it.
					int resId_Files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resId_Titles = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int resId_Descriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resId_TrackTypes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					final boolean save = (filename != null && !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						expanded = null;
					} else {
						Resources res = this.getResources();
						if (res == null) {
							expanded = null;
						} else if ((expander = new Playlist.PlaylistBuilder(
								playlist.id, playlist.name)) != null) {
							final String[] files = res.getStringArray(resId_Files);
							final String[] titles = res.getStringArray(resId_Titles);
							final String[] descriptions = res.getStringArray(resId_Descriptions);
							final String[] trackTypes = res.getStringArray(resId_TrackTypes);

							/*
							 * Carry the playlist's settings over to the
							 * expander.
							 */
							final Playlist.PlaylistBuilder playlistExpander = expander;
							playlistExpander.currentIndex = playlist.currentIndex;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.position = playlist.position;
							expanded = (playlistExpander
									.addTracks(files, titles, descriptions,
											trackTypes)
									.build());
						}
					}

					// A cancel during expansion wins over a result, as on the load path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						com.r.n.b.musik.hip.hop.AudioService.onPlaylistExpanded(expanded);

						/*
						 * Broadcast the change, putting the expanded Playlist
						 * in the cache.
						 */
						if (expanded != null) {
							final Intent toSend = new Intent();
							toSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
							toSend.addCategory(Intent.CATEGORY_DEFAULT);

							setLastPlaylist(expanded);

							toSend.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							// Sent after the cache holds the expanded playlist, so receivers can
							// read it with getLastPlaylist.
							broadcastManager.sendBroadcast(toSend);
						}

						// Saving follows the broadcast and writes the expanded playlist directly,
						// not the cache.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the cache holds; an empty cache ends in ERROR_SAVING.
				final Playlist playlist = getLastPlaylist();
				final String fn = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fn);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) { 
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread as the intent arrives, so a cancel reaches work already running
		// instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			/*
			 * Set the flag so we don't try to send loaded or expanded
			 * playlists, then stop the loader or expander.
			 */
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
