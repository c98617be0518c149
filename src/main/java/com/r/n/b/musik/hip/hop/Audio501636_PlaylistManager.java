/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps one static current playlist that a successful load or expansion replaces and that a
 * save writes out. Each step records a PlaylistStatus in the volatile field and in
 * SharedPreferences under "STATUS", so the static helpers can report the last stored status from
 * any component. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras. A CANCEL intent is acted on in onStartCommand on the main thread, which sets the shared
 * flag and marks the live loader and expander cancelled while the worker may still be using them.
 * Expansion builds a new playlist from the current one's metadata plus four string-array resources
 * named in the intent, and can save the result.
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

public class Audio501636_PlaylistManager extends IntentService {
	
	/*
	 * This class loads, expands and saves playlists in the background. If any
	 * errors occur during processing those are broadcast to the
	 * "com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.ERROR"
	 * event. Use the getStatus() method to check on the last stored status of
	 * the PlaylistManager.
	 * 
	 */
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Written by a CANCEL intent on the main thread and read on the worker thread after a load or
	 * between expansion steps, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance. A successful LOAD or EXPAND and
	 * setCurrentPlaylist set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio501636_PlaylistManager() {
		super("Audio501636_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. It passes a max age of 0, which turns off
	 * the staleness test in loadPlaylist; an intent without that extra gets the 24-hour default
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent loadPlaylistIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.LOAD", null, context, Audio501636_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
		loadPlaylistIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No need to check age of file
		
		return loadPlaylistIntent;
		
	}
	
	/**
	 * Returns the read playlist, or null when the load is cancelled, fails, is stale or throws.
	 * Every case except a cancel stores a status. On success, AudioService is told about the
	 * playlist before it is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			
			try {
				
				// Taken before load(), so the file age is measured from the start of the load.
				long timeStamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// A cancelled load returns null without changing the stored status; the caller
				// reports the cancellation.
				if (playlistLoader.isCancelled()) {
					return playlist;
				}
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				long fileAgeMillisecs = timeStamp - playlistLoader.timestamp;
				
				// A maxAge of 0 or less skips the test. For example, with maxAge 86,400,000 and a
				// loader timestamp 90,000,000 ms before timeStamp, the age 90,000,000 is larger,
				// so the result is STALE. A negative age, meaning a file stamped after timeStamp,
				// is also STALE.
				if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(errorStatus);
			
		}
		
		return playlist;
		
	}
	
	/**
	 * Reads the status that setStatus persisted, so it works without a live service instance. It
	 * gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			return PlaylistStatus.UNKNOWN;
		}
	}
	
	public static String getActionPrefix() {
		return "com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio501636_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. A successful save broadcasts PLAYLIST_SAVED with the filename and returns before
	 * the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {

				try {
					
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Inform any caller that the playlist was saved
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(playlistSavedIntent);
					
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		
		// We got here due to some kind of error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	/**
	 * commit() writes synchronously, so getStatus callers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
			
		}
		
	}
	
	/**
	 * The status extra is the current field value, so callers set the failure status first. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it has to exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			
			// We don't interrupt a save operation
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
		}
		
		// The expander is cancelled whatever the status, even during a save.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				
				// A missing filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after the load returns, so a cancel that arrived during it through
				// onStartCommand or onDestroy is reported as CANCELLED_LOADING. In that case
				// loadPlaylist returned null without storing a status.
				if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					
					// Inform any caller that the playlist has been loaded
					if (playlist != null) {
						
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(playlistLoadedIntent);
						
					}
					
				} else {
					
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// This is the status loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					
				}
				
			} else if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.EXPAND".equals(action)) {
				
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a later change to currentPlaylist cannot switch playlists
				// during the expansion.
				final Playlist currPlaylist = currentPlaylist;
				
				if (currPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = currPlaylist.id;
				
				final int filesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME");
				// A null or empty filename turns the save off.
				final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
					return;
				} else {
					
					Resources resources = this.getResources();
					
					if (resources != null) {
						
						// The builder keeps the current playlist's id, name, description, genre,
						// author and image URL. The tracks come only from the four resource
						// arrays.
						playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
						
						if (playlistExpander != null) {
							
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							
							playlistExpander.description = currPlaylist.description;
							playlistExpander.genre = currPlaylist.genre;
							playlistExpander.author = currPlaylist.author;
							playlistExpander.imageUrl = currPlaylist.imageUrl;
							
							playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							
						}
						
					}
					
				}
				
				// Checked after build(), so a cancel during expansion discards the result instead
				// of replacing currentPlaylist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {

					// After a save runs, SAVED or ERROR_SAVING overwrites this status.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						
						// Inform any caller that the playlist has been expanded
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(playlistExpandedIntent);
						
					}
					
					// Check to see whether we should also save the expanded playlist
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);
						// savePlaylist() broadcasts an error event if something goes wrong
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.SAVE".equals(action)) {
				
				// With no current playlist, savePlaylist ends the request as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancellation is handled in onStartCommand()
			}
			
		}
		
	}
	
	/**
	 * Runs on the main thread for every start request, so CANCEL takes effect at once instead of
	 * waiting behind queued work. The CANCEL intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Check for cancellation
		if (intent != null && "com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() with no start id stops the service, and onDestroy then cancels the loader
			// and expander again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
