/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress goes into a PlaylistStatus kept in shared preferences, and results go out as local
 * broadcasts. A load reads a file through Playlist.PlaylistLoader, checks its age and stores the
 * result as the static current playlist. Expand rebuilds that current playlist from four
 * string-array resources with Playlist.PlaylistBuilder and can then save it; save writes the
 * current playlist to a file. Cancel intents are handled in onStartCommand, which sets flags and
 * cancels the active loader or builder, and the worker checks those flags after each piece of
 * work.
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
 * This class acts as an async wrapper around Playlist methods such as load,
 * expand, save, etc
 * 
 */
public class Audio501634_PlaylistManager extends IntentService {

	/**
	 * Also serves as the shared preferences file name: getActionPrefix() appends a dot and
	 * readStatus/setStatus strip it again. Broadcast actions are prefix plus message, so the error
	 * action ends in "PlaylistManager.broadcast.ERROR".
	 */
	static final String PACKAGE_NAME = "com.r.n.b.musik.hip.hop.Audio501634.PlaylistManager";
	static final String LOAD_ACTION = PACKAGE_NAME + ".action.LOAD";
	static final String EXPAND_ACTION = PACKAGE_NAME + ".action.EXPAND";
	static final String SAVE_ACTION = PACKAGE_NAME + ".action.SAVE";
	static final String CANCEL_ACTION = PACKAGE_NAME + ".action.CANCEL";
	static final String PLAYLIST_SAVED_MSG = "broadcast.PLAYLIST_SAVED";
	static final String ERROR_MSG = "broadcast.ERROR";
	static final String PLAYLIST_LOADED_MSG = "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_MSG = "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_MSG = "broadcast.PLAYLIST_EXPANDED";
	static final String FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	/**
	 * Extra read by a load: createLoadIntent puts 0, which turns the staleness check off, while a
	 * missing extra falls back to one day in onHandleIntent.
	 */
	static final String MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_KEY = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// key of the status in the shared preferences
	static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; it holds the result of the last successful
	 * load or expand and is the input of expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set to true only by a CANCEL intent; load and expand check it after their work.
	 */
	private volatile boolean cancelled;

	public Audio501634_PlaylistManager() {
		super("Audio501634_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 means the file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio501634_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; a
	 * cancelled loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Stored in the field before load starts so onStartCommand or onDestroy can mark it
		// CANCELLED while it runs.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Age is measured from the time before loading: with maxAge 86400000 and a
				// timestamp 90000000 ms before now, age exceeds the limit and the result is STALE;
				// a timestamp in the future gives a negative age, which also counts as stale.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					long age = now - this.loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0L || age > maxAgeMilliSecs)) {
						// Playlist is stale, so return status and a null
						// playlist
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist is read only after the age check passes, and AudioService hears
					// of it before onHandleIntent broadcasts it.
					playlist = this.loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		// Missing key or preferences give UNKNOWN; mode 0 is a private preferences file.
		SharedPreferences p = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (p != null && p.contains(STATUS_KEY)) {
			theStatus = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return theStatus;
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio501634_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Null playlist or null/empty name gives ERROR_SAVING and an error broadcast, carrying the
		// file name only if it is non-null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader is stored in the field too, but onDestroy leaves it alone while
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + PLAYLIST_SAVED_MSG);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME, fileName);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus theStatus) {
		this.status = theStatus;
		// commit() writes before returning, so readStatus in other components sees the new value
		// once this call ends.
		SharedPreferences p = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, theStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ERROR_MSG);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so every caller sets the failure status first; receivers
		// tell failure kinds apart by it.
		intent.putExtra(STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(FILENAME, fileName);
		}
		if (id != null) {
			intent.putExtra(PLAYLIST_ID_KEY, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished loader is marked CANCELLED unless a save is under way; a running or
		// pending builder is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent theIntent) {
		if (theIntent != null) {
			String action = theIntent.getAction();

			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = theIntent.getStringExtra(FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = theIntent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

				// Null or empty file name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

					// Cancellation is checked after loadPlaylist returns and wins over any result,
					// turning the LOADING status a cancelled loader leaves into CANCELLED_LOADING.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					// A null result here has status STALE, NOT_FOUND or ERROR_LOADING, sent along
					// so receivers can tell a stale file from a missing one.
					if (playlist == null) {
						Intent intent = new Intent();
						intent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_MSG);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(STATUS, status.name());
						intent.putExtra(FILENAME, fileName);
						broadcaster.sendBroadcast(intent);
					} else {
						if (playlist != null) {
							// Loading was successful, so set up a
							// PLAYLIST_LOADED intent and include the
							// new playlist's ID
							Intent intent = new Intent();
							intent.setAction(getActionPrefix() + PLAYLIST_LOADED_MSG);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							intent.putExtra(FILENAME, fileName);
							intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
							broadcaster.sendBroadcast(intent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist origPlaylist = getCurrentPlaylist();
				// Expand needs a playlist from an earlier load or expand; without one it reports
				// ERROR_EXPANDING with no file name or id.
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = origPlaylist.id;
				// Each id names a string-array resource; the four arrays go to addTracks in this
				// order, and a missing extra reads as 0.
				int filesResId = theIntent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = theIntent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = theIntent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = theIntent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String fileName = theIntent.getStringExtra(FILENAME);
				// Saving after expansion needs both a non-empty file name and the flag.
				boolean saveAfterExpanding = (fileName != null && !"".equals(fileName))
						&& theIntent.getBooleanExtra(Audio501634_PlaylistManager.SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {

					Resources resources = getResources();

					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);

						if (this.expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);

							// Index, repeat, shuffle and position are copied so the rebuilt
							// playlist keeps the old playback state.
							this.expander.currentIndex = origPlaylist.currentIndex;
							this.expander.repeatMode = origPlaylist.repeatMode;
							this.expander.shuffleMode = origPlaylist.shuffleMode;
							this.expander.position = origPlaylist.position;

							playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A builder cancelled during the build is reported as CANCELLED_EXPANDING with the
				// old id, even if build() returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService is notified, the current playlist is replaced and
					// broadcast, then the optional save sets its own status over EXPANDED.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// Expansion was successful, so set up a
						// PLAYLIST_EXPANDED intent and include the
						// new playlist's ID
						Intent intent = new Intent();
						intent.setAction(getActionPrefix() + PLAYLIST_EXPANDED_MSG);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
						broadcaster.sendBroadcast(intent);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// A null current playlist makes savePlaylist switch this to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), theIntent.getStringExtra(FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may still be working, so
			// a cancel acts at once instead of waiting in the queue.
			if (CANCEL_ACTION.equals(action)) {
				// If requested, abort the playlist operation
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued by super; onHandleIntent does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
