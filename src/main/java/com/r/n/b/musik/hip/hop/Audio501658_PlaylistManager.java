/*
 * Runs playlist work on the IntentService worker thread: each intent asks to load a playlist file,
 * expand the shared playlist with tracks from string-array resources, or save it, and results go
 * out as local broadcasts. The current PlaylistStatus is kept both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any context. The last loaded or expanded Playlist sits in the static sharedPlaylist, which
 * expand and save read, so it must be set by a load or by setSharedPlaylist before either has
 * anything to work on. Cancel intents are caught in onStartCommand on the main thread, where they
 * set flags the worker checks and then stop the service.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501658_PlaylistManager extends IntentService 
	{
	// Setup several actions that this service can handle
	// Loads a playlist from a file and hands it
	// to the AudioService when finished.
	private static final String ACTION_LOAD_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.action.SAVE";
	// Use this to cancel an ongoing load, save, or expand operation.
	private static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.action.CANCEL";

	// Sent when a playlist file was read in and made available to the rest of the application
	private static final String BROADCAST_PLAYLIST_LOADED = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Playlist did not load
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries the saved file name in EXTRA_PARAM_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the status name, plus the file name or playlist id when broadcastError was given
	 * one.
	 */
	private static final String BROADCAST_ERROR = "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	private static final String EXTRA_PARAM_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum playlist age in milliseconds for the staleness check in loadPlaylist; zero or a
	 * negative value turns the check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";


	// Convenience method for creating an intent
	static Intent createLoadIntent(Context context, String filename) {
		Intent outIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Audio501658_PlaylistManager.class);
		outIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// A max age of zero turns the staleness check off, so a file loaded through this intent is
		// never rejected as STALE; an intent without this extra falls back to one day in
		// onHandleIntent.
		outIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return outIntent;
	}

	/**
	 * Static, so activities and later intents can still reach it after this service instance is
	 * destroyed.
	 */
	private static Playlist sharedPlaylist = null;
	public static String getActionPrefix() {return "com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager.";};
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcaster;

	public Audio501658_PlaylistManager() {
		super("Audio501658_PlaylistManager");

	}

	// Return value of null indicates that playlist was not loaded and user must be notified.
	// A playlist may be loaded into memory, but not to AudioService, if it was "stale".
	private Playlist loadPlaylist(String filePath, long maxAge) {

		Playlist outPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {

			try {
				long now = System.currentTimeMillis();
				long age;
				// The timestamp checked below is read from the loader after this call, and read()
				// is reached only if that check passes.
				playlistLoader.load(this, filePath);
				// No status is set here on cancel; onHandleIntent sees the cancel and sets
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled())
					return outPlaylist;
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return outPlaylist;
				}
				age = now - playlistLoader.timestamp;
				// With maxAge 86400000 and a file stamped two days ago, age is 172800000, which is
				// over maxAge, so the result is STALE; a timestamp in the future gives a negative
				// age and is also STALE.
				if ((maxAge > 0) && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				outPlaylist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for a cancel
				// or sends any broadcast.
				AudioService.onPlaylistLoaded(outPlaylist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				outPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				outPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return outPlaylist;

	}

	/**
	 * Reads the status written by setStatus from the same preferences file; UNKNOWN means no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}

	static void setSharedPlaylist(Playlist value) {
		sharedPlaylist = value;
	}

	/**
	 * Writes in_playlist to filename through a PlaylistLoader, then sends a SAVED broadcast with
	 * the file name, or sets ERROR_SAVING and sends an error for missing input or an IOException.
	 * It reuses the playlistLoader field, which is why onDestroy leaves the loader alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist in_playlist, String filename) {
		if (in_playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(in_playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Let user know playlist was saved okay.
			Intent successIntent = new Intent();
			successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Include name of playlist file so that the receiver can tell which one was saved.
			successIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
			// Send the broadcast
			localBroadcaster.sendBroadcast(successIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}


	/**
	 * Sets the field first because broadcastError reads it, then commit() writes the name
	 * synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.r.n.b.musik.hip.hop.Audio501658.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never cleared, so after a cancel, later load and expand
	 * intents handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Reads the status field for its extra, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Send the broadcast
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {	
		return sharedPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading and as saving, so during an expand isLoading, isSaving and
	 * isExpanding all return true.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast depends on it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so that destroying the service does not cut off
		// a save; otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on one worker thread, one intent at a time in arrival order, so
		// a load, expand and save queued together run in that order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filePath = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist outPlaylist = null;
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}

				outPlaylist = loadPlaylist(filePath, maxAge);
				// loadPlaylist returns null on cancel without setting a status, so this check sets
				// CANCELLED_LOADING and sends an error broadcast instead of NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
					return;
				}
				if (outPlaylist != null) {
					if (outPlaylist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make a copy of the playlist available for others to send to Audio service
						// and to audio player activity
						Audio501658_PlaylistManager.sharedPlaylist = outPlaylist;
						successIntent.putExtra(EXTRA_PARAM_FILENAME, filePath);
						successIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
						// Send the broadcast
						localBroadcaster.sendBroadcast(successIntent);
					}
				}
				else {
					Intent failIntent = new Intent();
					failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
					// receivers can tell why the load failed.
					failIntent.putExtra(EXTRA_STATUS, status.name());
					failIntent.putExtra(EXTRA_PARAM_FILENAME, filePath);
					// Send the broadcast
					localBroadcaster.sendBroadcast(failIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Resources resources;
				String[] tracks;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// The id is captured before building so that error broadcasts sent after the
				// expand still name the playlist.
				Playlist playlist = Audio501658_PlaylistManager.sharedPlaylist;
				String playlistId = null;
				if (playlist != null) 
					playlistId = playlist.id;

				// Missing resource ID extras default to 0, and getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, so callers must
				// supply all four.
				int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
				String filePath = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				boolean saveAfterExpanding = false;
				// A null or empty path disables the save.
				if (filePath != null && !"".equals(filePath))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, 
							false);

				if (playlist == null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					resources = getResources();
					if (resources != null) {
						// Builds a new playlist with the same id and name, copies author, album,
						// genre and image URL, then adds tracks from the four arrays.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistExpander != null) {
							tracks = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.author = 
									playlist.author;
							playlistExpander.album = 
									playlist.album;
							playlistExpander.genre = 
									playlist.genre;
							playlistExpander.imageUrl = 
									playlist.imageUrl;

							expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions,
									trackTypes).build();					
						}
					}
				}

				if ( (playlistExpander != null && playlistExpander.isCancelled()) ){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// On success AudioService is told before sharedPlaylist is replaced and the
				// broadcast sent; an optional save runs last on this thread and moves the status
				// to SAVING, then SAVED or ERROR_SAVING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make a copy of the playlist available for others to send to Audio service
						Audio501658_PlaylistManager.sharedPlaylist = expandedPlaylist;
						successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// Send the broadcast
						localBroadcaster.sendBroadcast(successIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filePath);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again; a null sharedPlaylist or a missing file name
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);		
				savePlaylist(Audio501658_PlaylistManager.sharedPlaylist,
						intent.getStringExtra(EXTRA_PARAM_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy instead of waiting its turn; the cancel intent is still
		// passed to super and later reaches the empty ACTION_CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// No need to wait for the intent to finish;
			// simply stop the service now
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
