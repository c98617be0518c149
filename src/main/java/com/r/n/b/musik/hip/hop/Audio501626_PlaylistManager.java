/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome as a local broadcast. Queued intents reach onHandleIntent one at a time.
 * LOAD reads a file through a PlaylistLoader. EXPAND rebuilds sharedPlaylist from four
 * string-array resources through a PlaylistBuilder and can save afterwards. SAVE writes
 * sharedPlaylist out. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through the static getStatus helpers. CANCEL is
 * acted on in onStartCommand on the main thread, by flagging the running loader or builder.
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

public class Audio501626_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty. LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * volatile because onStartCommand and onDestroy read and write these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * The current worker, kept so a cancel or onDestroy from the main thread can stop it. Each
	 * load or save replaces the loader, and each expand replaces the builder.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;

	// --------------------------------------------------------------
	// Intent actions
	// --------------------------------------------------------------
	private static final String PREFIX = "com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	// --------------------------------------------------------------
	// Extras
	// --------------------------------------------------------------
	private static final String EXTRA_PREFIX = "com.r.n.b.musik.hip.hop.PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";

	// --------------------------------------------------------------
	// Broadcast actions
	// --------------------------------------------------------------
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX
			+ ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = PREFIX
			+ ".broadcast.ERROR";

	public Audio501626_PlaylistManager() {
		super("Audio501626_PlaylistManager");
	}

	/**
	 * Every broadcast action name starts with this string.
	 */
	public static String getActionPrefix() {
		return PREFIX + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted. Without the extra, onHandleIntent would default to 86400000 ms, one day.
	 */
	static final Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio501626_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status that setStatus last stored under "STATUS" in the preferences file named
	 * PREFIX, or UNKNOWN if none was stored. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static final PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX, 0);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static final boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stopping the loader while saving can result in partial files. Don't
		// do that.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Unlike the loader, the builder is cancelled whatever the status.
		if (this.builder != null) {
			if (this.builder.isPending() || this.builder.isRunning()) {
				this.builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default of one day applies only to intents that don't come from
				// createLoadIntent, which always sets 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// Get data and build playlist.
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);

					// Bail if the operation was cancelled.
					if (!this.cancelled
							&& ((this.loader == null) || !this.loader.isCancelled())
							&& ((this.builder == null) || !this.builder
									.isCancelled())) {
						// Broadcast.
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist itself travels through the static field, not the
								// intent. Receivers get only the filename and id, while
								// getSharedPlaylist returns the playlist.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,
									this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						// A cancelled load reports through the error broadcast with
						// CANCELLED_LOADING, not through PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails at once with ERROR_LOADING, without
					// creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the last LOAD, EXPAND or setSharedPlaylist
				// left. With none, it reports ERROR_EXPANDING with neither filename nor id.
				final Playlist originalPlaylist = sharedPlaylist;
				if (originalPlaylist != null) {
					final String originalId = originalPlaylist.id;

					// Pull parameters out of the intent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both the flag and a non-empty filename.
					// Otherwise the expanded playlist is only kept in memory.
					final boolean doSave = ((filename != null) && (!"".equals(filename)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Bail before building if the operation was cancelled.
					Playlist playlist = null;
					// Checked before building, so a cancel that arrived while this intent was
					// queued skips the work entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							// Get strings.
							final Resources resources = this.getResources();
							if (resources != null) {
								this.builder = new Playlist.PlaylistBuilder(
										originalPlaylist.id,
										originalPlaylist.name);
								if (this.builder != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// Carry the original playlist's settings
									// over to the expanded one.
									final Playlist.PlaylistBuilder expandingBuilder = this.builder;
									expandingBuilder.currentIndex = originalPlaylist.currentIndex;
									expandingBuilder.shuffleMode = originalPlaylist.shuffleMode;
									expandingBuilder.repeatMode = originalPlaylist.repeatMode;
									expandingBuilder.position = originalPlaylist.position;
									// The build runs on the worker thread. A cancel arriving from
									// onStartCommand during it is caught by the isCancelled check
									// below.
									playlist = expandingBuilder
											.addTracks(files, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Bail if the operation was cancelled.
					if ((this.builder != null) && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else {
						// Hand the expanded playlist to the service and switch
						// to it. Then send a broadcast and
						// save, if needed.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service gets the expanded playlist before sharedPlaylist is
							// replaced with it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}

							// Do we want to save the resulting playlist?
							if (doSave) {
								// Save or send error receipt.
								savePlaylist(playlist, filename);
							}
						} else {
							// Reached when resources were unavailable or the build gave no
							// playlist. The original id is sent so receivers know which playlist
							// failed.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and turns a null shared playlist or empty
				// filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here. Done in onStartCommand().
			}
		}
	}

	/**
	 * Writes through a fresh PlaylistLoader and sends PLAYLIST_SAVED on success. An IOException or
	 * missing input falls through to ERROR_SAVING and the error broadcast. While the write runs
	 * the status is SAVING, so onDestroy leaves this loader alone.
	 */
	private final void savePlaylist(final Playlist playlist,
			final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager
							.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					// If we're here, we got an error saving.
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is recent enough.
	 * Every other outcome returns null and leaves a status: ERROR_LOADING, STALE or NOT_FOUND, or,
	 * after a cancel, the LOADING set by the caller.
	 */
	private final Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before the load, so the age is measured against the moment the
				// request began.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Don't accept stale data. A negative age means a bad
					// clock.
					final long age = now - this.loader.timestamp;
					// Example: with maxAge 86400000, a timestamp two days old gives age 172800000,
					// so STALE. A maxAge of 0 skips the check entirely.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The service receives the playlist before onHandleIntent stores it in
						// sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Stores the status in both the field and the preferences so any component can read it.
	 * commit() writes synchronously, so the value is stored before the following broadcast goes
	 * out.
	 */
	private final void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFIX, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here because onHandleIntent() runs queued on
		// a worker thread.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onHandleIntent checks this flag after loading and before expanding. The loader
				// and builder are also stopped directly, so work already in progress can end
				// early.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to the superclass and is queued, later reaching the empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status name tells receivers which step failed or was cancelled. The filename and id are
	 * added only when known.
	 */
	private final void broadcastError(final String filename,
			final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(
				broadcastIntent);
	}

	/**
	 * The playlist kept across service instances. Other code can read it here or, through
	 * setSharedPlaylist, choose what the next EXPAND or SAVE works on.
	 */
	static final Playlist getSharedPlaylist() {
		return Audio501626_PlaylistManager.sharedPlaylist;
	}

	static final void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
}
