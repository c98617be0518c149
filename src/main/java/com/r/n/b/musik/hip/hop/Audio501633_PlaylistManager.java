/*
 * Runs playlist jobs one queued intent at a time on a worker thread: it loads a playlist from a
 * file, expands the current playlist with tracks from string-array resources, and saves it. Each
 * step writes its status to SharedPreferences, so the static helpers can report it to other
 * components without a service instance. Each outcome goes out as a local broadcast whose action
 * is BROADCAST_PREFIX plus a suffix. The static currentPlaylist is the shared state: load and
 * expand replace it, and expand and save read it. A cancel intent is handled in onStartCommand on
 * the main thread, so it can flag the running loader or expander while onHandleIntent is busy.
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

public class Audio501633_PlaylistManager extends IntentService {
	
	public Audio501633_PlaylistManager() {
		super("Audio501633_PlaylistManager");
	}
	
	/**
	 * Static, so it outlives each service instance and is the playlist that expand and save work
	 * on.
	 */
	private static Playlist currentPlaylist = null;
	private static String BROADCAST_PREFIX = "com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.";
	public static String getActionPrefix() { return "com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager."; }
	
	private static final String ACTION_LOAD = "com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * These four fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or write them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio501633_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio501633_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio501633_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written a status. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name; setStatus always
	 * stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
		if (settings != null && settings.contains(STATUS_KEY)) {
			retVal = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio501633_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is read however old
		// it is; without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so the SAVING check keeps an
		// in-progress write from being marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		// This runs before the intent joins the worker queue, so a cancel reaches the running job
		// at once rather than after it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
				
		// The cancel intent is still queued here; onHandleIntent later ignores it because it
		// matches no action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}		

			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// A cancelled loader makes loadPlaylist return null without changing the status, so
			// this check reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
						
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load; a failed load keeps the
					// previous playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}			
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
			// partway through the expansion.
			Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			// Each resource id defaults to 0 when the extra is absent, and getStringArray throws
			// Resources.NotFoundException for an id it cannot resolve, so the caller must supply
			// all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves only when the filename is non-empty and the flag is set; for example, an empty
			// filename with the flag true still skips the save.
			boolean saveAfterExpand = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null){
				Resources resources = this.getResources();
				if (resources != null) {
					// Stored in the field rather than a local so onStartCommand or onDestroy can
					// cancel it while addTracks or build is running.
					expander = new Playlist.PlaylistBuilder(current.id, current.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						Playlist.PlaylistBuilder builder = expander;
						builder.author = current.author;
						builder.album = current.album;
						builder.genre = current.genre;
						builder.imageUrl = current.imageUrl;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}	
				}
			}
			
			// A cancel that lands during the build is reported as cancelled even if build still
			// returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// savePlaylist moves the status through SAVING to SAVED, so after a successful
				// expand-and-save the stored status is SAVED rather than EXPANDED.
				if (saveAfterExpand) {
					savePlaylist(playlist,filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}			
	}
	
	/**
	 * Returns null for every outcome except a fresh read, and the status it sets says why. For
	 * example, with maxAge 86400000 and a file timestamp two days old, fileAge is 172800000, which
	 * exceeds the limit, so the status is STALE. A timestamp in the future gives a negative age
	 * and is also STALE, and a maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return result; }
		try {
			// Taken before load so the time spent loading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns without setting a status, leaving LOADING; onHandleIntent then sees
			// loader.isCancelled and reports the cancellation.
			if (loader.isCancelled()) { return result; }
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			long fileAge = now - loader.timestamp;
			if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Rejects a null playlist or an empty filename before writing. The write replaces the loader
	 * field, which is why onDestroy checks for SAVING before cancelling the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }
		try {
			loader.save(this, filename);					
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}			
	}
	
	/**
	 * Keeps an in-memory copy for the broadcasts and a persisted copy for the static getters.
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
