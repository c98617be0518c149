/*
 * Loads a saved playlist from a file, builds an expanded playlist from string-array resources, and
 * saves playlists, all in the background, reporting each outcome through local broadcasts.
 * Requests arrive as intents that the worker thread handles one at a time. A CANCEL intent is
 * caught in onStartCommand on the main thread and flags the running loader or builder. The current
 * state lives both in a volatile field and in private SharedPreferences, so other components can
 * poll it through readStatus and the is* helpers. The last loaded or expanded playlist is kept in
 * a static field, and EXPAND and SAVE both work on it, so they need a prior LOAD or
 * setLastPlaylist call.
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

public class Audio501648_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by callers of setLastPlaylist and getLastPlaylist. LOAD and
	 * EXPAND replace it only after a successful run, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist lastPlaylist;
	private static final String ACTION_PREFIX = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.";
	private static final String ACTION_LOAD = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final class PREFS {
		/**
		 * The action prefix without its trailing dot, i.e.
		 * com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager, used as the name of the private
		 * preferences file that holds the status.
		 */
		static final String NAME = Audio501648_PlaylistManager.getActionPrefix().substring(0, Audio501648_PlaylistManager.getActionPrefix().length()-1);
		static final String PREF_STATUS = "STATUS";
	};

	public Audio501648_PlaylistManager() {
		super("Audio501648_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. The stored name is turned back into the
	 * enum with valueOf, which throws IllegalArgumentException for a name that matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS.NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREFS.PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFS.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as load regardless of age; an intent without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio501648_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl; 
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist; 
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private volatile boolean cancelled = false; // set when a cancel request arrives
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. savePlaylist also stores its saver here, so this may hold a save in progress
	 * rather than a load.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcaster;
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress sits in the loader field, and it is not cancelled when the service is
		// destroyed while the status is SAVING; a load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); // cancel expanding
		}
		super.onDestroy();
	}

	/** The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Load
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day (86,400,000 ms) is rejected as
				// STALE; createLoadIntent passes 0 to skip the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000*60*60*24); // 1 day
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) { // filename given
					playlist = loadPlaylist(fileName, maxAge); // blocks until loaded
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The error broadcast carries ERROR_LOADING; fileName may be null here and is
					// then left out.
					broadcastError(fileName, null);
					return;
				}
				// Checked after the blocking load returns, because a cancel arrives on the main
				// thread while loadPlaylist runs. Once a CANCEL has been received, the cancelled
				// flag stays set for this service instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// we have been cancelled, so just update the status and leave the playlist alone
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) { // valid data
						final Intent loadDoneBroadcastIntent = new Intent();
						loadDoneBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadDoneBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so a receiver that calls getLastPlaylist sees
						// this playlist; the broadcast itself carries only the file name and
						// playlist id.
						lastPlaylist = playlist;
						loadDoneBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						loadDoneBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(loadDoneBroadcastIntent);
					}
					return;
				}
				else { // fresh playlist could not be loaded
					// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					final Intent loadDoneBroadcastIntent = new Intent();
					loadDoneBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadDoneBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// the status is passed by its name
					loadDoneBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					loadDoneBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcaster.sendBroadcast(loadDoneBroadcastIntent);
					return;
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so the whole expansion works on one object even
				// if lastPlaylist is replaced meanwhile.
				final Playlist lastPl = lastPlaylist;
				if (lastPl != null) {
					final String plid = lastPl.id;
					// Each id must be a string-array resource id, because expandPlaylist passes
					// all four to getStringArray; 0 is only the value used when the extra is
					// missing.
					final int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
					final int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TYPES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the intent asks for it and names a non-empty file.
					boolean save = fileName != null && !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist pl;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPl.id);
						return;
					}
					else {
						// blocks until expanded
						pl = expandPlaylist(lastPl.id, lastPl.name, lastPl, filesId, titlesId, descrId, typesId);
					}
					// A cancel that arrived during expansion marks the builder cancelled; the
					// result is then dropped and lastPlaylist keeps the playlist from before the
					// expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
						return;
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. lastPlaylist is switched to
						// pl only below.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) { // valid data
							final Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = pl;
							expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							localBroadcaster.sendBroadcast(expandedBroadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
						// then SAVED or an error from savePlaylist, and the status moves on from
						// EXPANDED to SAVING.
						if (save) {
							savePlaylist(pl, fileName);
						}
					}
					else { // fresh playlist could not be created
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
					return;
				}
				// No playlist has been loaded or set, so there is nothing to expand; the error
				// broadcast carries neither a file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds now; a null playlist or a missing file name
				// ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the running job
		// here instead of waiting behind it in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, so onDestroy runs and cancels again whatever is still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent actionFailedBroadcastIntent = new Intent();
		actionFailedBroadcastIntent.setAction(BROADCAST_ERROR);
		actionFailedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent here is whatever the caller set just before, e.g. CANCELLED_LOADING or
		// ERROR_SAVING, and it is how receivers learn the cause.
		actionFailedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			actionFailedBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			actionFailedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		localBroadcaster.sendBroadcast(actionFailedBroadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows, and readStatus in another component sees it.
		SharedPreferences preferences = getSharedPreferences(PREFS.NAME, MODE_PRIVATE);

		SharedPreferences.Editor editor = (preferences != null ? preferences.edit() : null);
		if (editor != null) {
			editor.putString(PREFS.PREF_STATUS, status.name());
			editor.commit();
		}
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field, so a cancel from onStartCommand can reach it, while onDestroy
		// leaves it alone when the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			final Intent doneBroadcastIntent = new Intent();
			doneBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			doneBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			doneBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);

			localBroadcaster.sendBroadcast(doneBroadcastIntent);
		} catch (IOException e1) {
			// A FileNotFoundException from save also lands here, since it is an IOException.
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
	}

	/**
	 * Builds a new playlist with the given id and name, copying description, author, image URL and
	 * category from pl and taking the tracks from the four resource arrays. Returns null when no
	 * Resources are available.
	 */
	private Playlist expandPlaylist(String plid, String plname, Playlist pl, int filesId, int titlesId, int descrId, int typesId) {
		Resources res = getResources();
		if (res == null)
			return null;
		expander = new Playlist.PlaylistBuilder(plid, plname);
		Playlist result = null;
		if (expander != null) {
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descr = res.getStringArray(descrId);
			String[] types = res.getStringArray(typesId);
			expander.description = pl.description;
			expander.author = pl.author;
			expander.imageUrl = pl.imageUrl;
			expander.category = pl.category;
			result = expander.addTracks(files, titles, descr, types).build();
		}
		return result;
	}

	/** loadPlaylist
	 * 
	 * @param fileName - the name of the playlist to be loaded
	 * @param maxAge   - 0 to load anyway, else maximum age that playlist may have
	 * @return         - the newly created playlist or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the request. For example, a
				// playlist saved two days earlier with maxAge of one day gives an age of
				// 172,800,000, which is more than 86,400,000 and yields STALE.
				long time = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				long plTime = loader.timestamp;
				long age = time - plTime;
				if (maxAge > 0) {
					// A negative age means the stored timestamp is later than now; that is treated
					// as stale too.
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				pl = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent replaces lastPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because it is a subclass; a missing file
				// is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
}
