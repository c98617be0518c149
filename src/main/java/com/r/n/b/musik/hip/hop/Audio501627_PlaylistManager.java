/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and makes the result the process-wide current playlist.
 * An expand rebuilds that playlist from four string-array resources through
 * Playlist.PlaylistBuilder and may then save it, and a save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in shared preferences, which the static
 * helpers read. Cancel requests are caught in onStartCommand on the main thread and flag the
 * running loader or builder.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501627_PlaylistManager extends IntentService {

	/**
	 * Request actions: load, expand and save are handled in onHandleIntent, and cancel in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through the local broadcast manager; every sent intent also carries
	 * the default category.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so they do not start with
	 * getActionPrefix().
	 */
	static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared-preferences file and key under which setStatus stores the status name and getStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EMPTY = "";

	public static String getActionPrefix() {
		return "com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.";
	}

	/**
	 * Loader and builder are written on the worker thread and are read or cancelled from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static, so it is shared across the process; loading and expanding replace it, while saving
     * and expanding read it.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel request; onHandleIntent checks it after a load and before an expand builds.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio501627_PlaylistManager() {
		super("Audio501627_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, which makes loadPlaylist accept the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio501627_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Ignore maximum age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when loading is cancelled, fails, finds no file or
	 * finds a stale one; each case except cancellation sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The clock is read before loading, so time spent reading the file does not count
			// toward its age.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return playlist;
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long age = currentTime - loader.timestamp;
			// With a positive limit, a timestamp in the future (negative age) also counts as
			// stale; with 0, age is not checked. Example: a limit of 86400000 and a file saved
			// 90000000 ms ago gives STALE.
			if ((maxAgeMillis > 0)
					&& ((age < 0)
					|| (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here; setting the current playlist and the
			// load broadcast happen later in onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the preferences or key are absent; the stored text must be a
	 * PlaylistStatus constant name for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
		);
		if (preferences != null) {
			if (preferences.contains(Audio501627_PlaylistManager.PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						Audio501627_PlaylistManager.PREF_STATUS, status.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Expanding counts as loading here, and as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Writes the playlist through a new loader that wraps it, replacing the loader field; a null
	 * playlist or a null or empty filename becomes ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || EMPTY.equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			// Status becomes SAVED before the broadcast, so receivers that call getStatus see the
			// final state.
			setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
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
	 * commit writes synchronously, so getStatus called right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences
		= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // The manager must exist before any onHandleIntent call sends a broadcast; local
        // broadcasts stay inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is marked cancelled unless a save is under way, so a save in progress
		// is not flagged as cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename
				    = intent.getStringExtra(EXTRA_FILENAME);
				// One day unless the intent says otherwise.
				final long maxAgeMillis
				 = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						 86400000L);
		        // A missing or empty filename fails at once with ERROR_LOADING, without creating a
		        // loader.
		        if ((filename == null)
		        		|| EMPTY.equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        } else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked three ways: the service flag, the loader state, and
					// a builder left from an earlier expand; any one of them turns the result into
					// CANCELLED_LOADING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((loader != null) && loader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((builder != null)
							&& builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
	                    if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The loaded playlist becomes current before the broadcast, so
	                        // receivers can fetch it with getCurrentPlaylist.
	                        Audio501627_PlaylistManager.setCurrentPlaylist(playlist);
	                        broadcastIntent.putExtra(
	                                EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(
	                                EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// With no playlist and no cancellation, the broadcast carries the status
						// left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = Audio501627_PlaylistManager.getCurrentPlaylist();
				// Expanding needs a current playlist from an earlier load or expand.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				// Each resource id defaults to 0 when absent; all four must name string-array
				// resources for getStringArray to return.
				final int filesResId
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename
				= intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving after expanding is honoured only when a non-empty filename is given.
				if ((filename != null) && !EMPTY.equals(filename)) {
					saveAfterExpanding
					= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(
								oldPlaylist.id,
								oldPlaylist.name);
						if (builder != null) {
							final String[] filesArray
							= resources.getStringArray(filesResId);
							final String[] titlesArray
							= resources.getStringArray(titlesResId);
							final String[] descriptionsArray
							= resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources
									.getStringArray(trackTypesResId);
							builder.description = oldPlaylist.description;
							builder.copyright = oldPlaylist.copyright;
							builder.author = oldPlaylist.author;
							builder.imageUrl = oldPlaylist.imageUrl;
							playlist = builder
									.addTracks(filesArray, titlesArray,
											descriptionsArray, trackTypesArray)
											.build();
						}
					}
				}
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// Order matters: EXPANDED is set, AudioService is told, the playlist becomes
					// current and is broadcast, and only then is it saved, which moves the status
					// on to SAVING and SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio501627_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when this intent is handled; savePlaylist
				// reports a null one as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio501627_PlaylistManager.getCurrentPlaylist();
				final String filename
				  = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Will be handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before earlier queued intents finish, so a
	 * cancel can reach a load or expand already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf asks the service to stop, and onDestroy then applies its own cancel
				// checks.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
