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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio501661_PlaylistManager extends IntentService {
	
	/**
	 * The current status of the playlist loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The playlist currently loaded, saved or expanded.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Used to support cancellation of the loading operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Held in a field so that CANCEL (onStartCommand) and onDestroy can cancel an expansion still
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set to TRUE if a CANCEL intent is received by the service.
     */
    private volatile boolean cancelled;
    
    /* Needed to send LOCAL internal broadcasts. */
	private LocalBroadcastManager broadcastManager;

	public Audio501661_PlaylistManager() {
		// IntentService needs a no-argument constructor; the name given here becomes the worker
		// thread's name.
		super(Audio501661_PlaylistManager.class.getSimpleName());
	}	
    
    /**
     * Creates a service intent to cause the specified playlist file to be loaded asynchronously 
     * using a background worker thread. 
     * 
     * @return  a service intent that can be started with ContextWrapper.startService(Intent).
     */
    static Intent createLoadIntent(Context context, String filename) {
    	
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without the
		// extra gets the one-day default in onHandleIntent instead.
		Intent intent = new Intent(Audio501661_PlaylistManager.ACTION_LOAD, 
				null, context, Audio501661_PlaylistManager.class);
		
		intent.putExtra(Audio501661_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio501661_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    /**
     * Loads the specified playlist and returns a reference to the Playlist object.
     *
     * @param filename  the playlist filename.
     * @param maxAgeMillis  the maximum acceptable age of the existing playlist, in milliseconds.
     * 
     * @return a Playlist object or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		// Stored in a field so that a CANCEL handled on the main thread can mark this loader
		// cancelled while load() runs.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {

			try {
				// The time is taken before loading, so age is measured from the request. For
				// example, with maxAgeMillis 86400000 and a timestamp 90000000 ms earlier, age is
				// 90000000, which makes the playlist STALE.
				long currentTime = System.currentTimeMillis();

				this.loader.load(this, filename);

				// A cancelled load returns null and leaves the status to the caller; a failed
				// load returns null with ERROR_LOADING as the status.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (!this.loader.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long age = currentTime - this.loader.timestamp;

				if (maxAgeMillis > 0) {
					// A negative age (timestamp after the current time) is also treated as stale.
					if (age < 0 || age > maxAgeMillis) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = this.loader.read(this);

				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException fnfe) {
				// This returns null, and the caller then broadcasts PLAYLIST_NOT_LOADED with
				// NOT_FOUND as the status.
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
     * Returns the value of the PlaylistStatus field stored in shared preferences. 
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
    	
    	// A missing key yields UNKNOWN. A stored string that is not an enum constant name makes
    	// valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = 
			context.getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager", Context.MODE_PRIVATE);
			
		if (prefs != null) {
			if (prefs.contains(Audio501661_PlaylistManager.PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(Audio501661_PlaylistManager.PLAYLIST_STATUS,
						PlaylistStatus.UNKNOWN.name()));				
			}
		}
		
		return status;
    }
    
    /**
     * Returns the common prefix used for string constants.
     */
    public static String getPrefix() {
        // Matches the ACTION_ constants. The EXTRA_ keys use a different prefix.
        return "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.";
    }
    
    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Static, so every service instance and every caller share the one playlist.
    	currentPlaylist = playlist;
    }
    
	/**
	 * Saves the specified Playlist to the specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces any earlier loader. onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
							
			if (this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
									
				Intent saved = new Intent();
	    		
	    		saved.setAction(Audio501661_PlaylistManager.ACTION_PLAYLIST_SAVED);
	    		saved.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		saved.putExtra(Audio501661_PlaylistManager.EXTRA_FILENAME, filename);
	    					    		
	    		this.broadcastManager.sendBroadcast(saved);
	    		
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
		}
		
		// Also reached after an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
     * Store the status of the playlist loader in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
		
    	// The in-memory field is set first because broadcastError reads it. commit() writes
    	// synchronously, so a loadStatus call right after this sees the new value.
    	this.status = status;
    	
		SharedPreferences prefs = 
			this.getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager", Context.MODE_PRIVATE);
			
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
				
			if (editor != null) {
				editor.putString(Audio501661_PlaylistManager.PLAYLIST_STATUS, status.name());
				editor.commit();
			}	
		}
	}
    
	/**
     * Broadcast an error intent containing status, filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {

    	// EXTRA_STATUS comes from this.status, so callers must call setStatus before this.
    	Intent error = new Intent();

    	error.setAction(Audio501661_PlaylistManager.ACTION_ERROR);
    	error.addCategory(Intent.CATEGORY_DEFAULT);

    	error.putExtra(Audio501661_PlaylistManager.EXTRA_STATUS, this.status.name());
    	
    	if (filename != null) {
    		error.putExtra(Audio501661_PlaylistManager.EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		error.putExtra(Audio501661_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	this.broadcastManager.sendBroadcast(error);
    }
    
    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return Audio501661_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns TRUE if the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
    	// These helpers read the persisted status, so they work without a reference to a running
    	// service.
    	return Audio501661_PlaylistManager.loadStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns TRUE if the stored status says a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = Audio501661_PlaylistManager.loadStatus(context);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns TRUE if the stored status says a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = Audio501661_PlaylistManager.loadStatus(context);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
	 * The name of the current PlaylistStatus, broadcast to interested receivers.
	 */
	public static final String EXTRA_STATUS
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	
	/**
	 * A boolean telling whether the playlist is to be saved after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
	 * A filename received by PlaylistManager through an intent extra.
	 */
	public static final String EXTRA_FILENAME
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum acceptable age in milliseconds of a saved playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The identifier of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The resource id of the string array of file names used to expand the current playlist.
	 */
	public static final String EXTRA_FILES_RES_ID
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The resource id of the string array of track titles used to expand the current playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * The resource id of the string array of track descriptions used to expand the current playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The resource id of the string array of track types used to expand the current playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_LOAD
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.action.LOAD";
    
	public static final String ACTION_CANCEL 
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.action.SAVE";
	
	/**
	 * Action a broadcast receiver should listen for if interested in errors in initial
	 * playlist loading, playlist expansion or playlist saving.
	 */
	public static final String ACTION_ERROR
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Action a broadcast receiver should listen for if interested in success notification for
	 * initial playlist loading.
	 */
	public static final String ACTION_PLAYLIST_LOADED
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Action a broadcast receiver should listen for if interested in failure notification for
	 * initial playlist loading.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED
	= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action a broadcast receiver should listen for if interested in success notification for
	 * playlist expansion.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	
	/**
	 * Action a broadcast receiver should listen for if interested in success notification for
	 * playlist saving.
	 */
	public static final String ACTION_PLAYLIST_SAVED
		= "com.r.n.b.musik.hip.hop.Audio501661.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preference key used to store the status of initial playlist loading,
     * playlist expansion or saving.
     */
    public static final String PLAYLIST_STATUS = "STATUS";
    
	@Override
    public void onCreate() {
		
    	// broadcastManager must be set here, before any intent reaches onHandleIntent.
    	super.onCreate();
    	
    	// Get a handle to the local broadcast manager.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
    	
		if (this.status != PlaylistStatus.SAVING) { // Never stop a save in progress!
			if (this.loader != null) {

				if (this.loader.isPending() || this.loader.isRunning()) {
					// The state is set directly instead of calling a cancel method.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {		
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();				
			}
		}
				
		super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
    	
    	if (intent != null) {
    		final String action = intent.getAction();

    		if (Audio501661_PlaylistManager.ACTION_LOAD.equals(action)) {
    			
    			// Set before the filename is checked, so isLoadingOrExpanding reports true as
    			// early as possible.
    			this.setStatus(PlaylistStatus.LOADING);
        		
    			final String filename = intent.getStringExtra(Audio501661_PlaylistManager.EXTRA_FILENAME);	    		
	    		// createLoadIntent always passes 0, which means no age limit.
	    		final long maxAgeMillis = intent.getLongExtra(
	    				Audio501661_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
	    				86400000L); // one day
	    		
	    		if(filename == null || "".equals(filename)) {
	    			this.setStatus(PlaylistStatus.ERROR_LOADING);
	    			this.broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
	    		
	    		// Cancellation is checked in three places because CANCEL is handled on the main
	    		// thread while this code runs on the worker thread.
	    		boolean loaderCancelled = this.loader != null && this.loader.isCancelled();
	    		boolean expanderCancelled = this.expander != null && this.expander.isCancelled();
	    		
	    		// A cancel discards even a successfully loaded playlist.
	    		// AudioService.onPlaylistLoaded may already have been called by then.
	    		if (this.cancelled || loaderCancelled || expanderCancelled) {
	    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			this.broadcastError(filename, null);
					return;
	    		}
	    		
	    		if (playlist != null) {
	    			if (playlist != null) {
		    			Intent loaded = new Intent();
			    		
			    		loaded.setAction(Audio501661_PlaylistManager.ACTION_PLAYLIST_LOADED);
			    		loaded.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		// Published before the broadcast so that receivers calling
			    		// getCurrentPlaylist see the new playlist.
			    		Audio501661_PlaylistManager.currentPlaylist = playlist;
			    		
			    		loaded.putExtra(Audio501661_PlaylistManager.EXTRA_FILENAME, filename);
			    		loaded.putExtra(Audio501661_PlaylistManager.EXTRA_PLAYLIST_ID, 
			    				playlist.id);
			    		
			    		this.broadcastManager.sendBroadcast(loaded);
	    			}
					
	    		} else {
	    			// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	    			Intent notLoaded = new Intent();
		    		
		    		notLoaded.setAction(Audio501661_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		    		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		notLoaded.putExtra(Audio501661_PlaylistManager.EXTRA_STATUS, this.status.name());
		    		notLoaded.putExtra(Audio501661_PlaylistManager.EXTRA_FILENAME, filename);
		    		
		    		this.broadcastManager.sendBroadcast(notLoaded);
	    		}
	    				    		
    			
    		} else if (Audio501661_PlaylistManager.ACTION_EXPAND.equals(action)) {
    			
    			this.setStatus(PlaylistStatus.EXPANDING);
        		
    			Playlist current = Audio501661_PlaylistManager.currentPlaylist;
    			    			
    			// Expansion needs a playlist that is already loaded; without one the result is
    			// ERROR_EXPANDING with no id.
    			if (current != null) {
    				
    				String playlistId = current.id;
    				
	    			// A missing resource extra defaults to 0, which is not a valid resource id, so
	    			// getStringArray would throw Resources.NotFoundException.
	    			int filesResId = intent.getIntExtra(
		    				Audio501661_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		    		    		
		    		int titlesResId = intent.getIntExtra(
		    				Audio501661_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		    		
		    		int descriptionsResId = intent.getIntExtra(
		    				Audio501661_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		
		    		int trackTypesResId = intent.getIntExtra(
		    				Audio501661_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	    			
		    		String filename = intent.getStringExtra(Audio501661_PlaylistManager.EXTRA_FILENAME);
	    			
		    		// A null or empty filename turns off saving.
		    		boolean save = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra(
		    				Audio501661_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		    		Playlist playlist;
		    		
		    		if (this.cancelled) {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			this.broadcastError(null, current.id);
		    			return;
		    			
		    		} else if (current != null) {
		    					    			
		    			Resources resources = this.getResources();
		    			
		    			if (resources != null) {
		    				
			    			// Kept in a field so that CANCEL or onDestroy can cancel addTracks
			    			// while it runs.
			    			this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
		    				
		    				if (this.expander != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    																														    		
								String[] titles = resources.getStringArray(titlesResId);
								
								String[] descriptions = resources.getStringArray(descriptionsResId);
								
								String[] trackTypes = resources.getStringArray(trackTypesResId);
				    					    											
					    		// Playlist-level metadata is copied from the current playlist;
					    		// only the tracks come from the resource arrays.
					    		this.expander.author = current.author;
				    			this.expander.imageUrl = current.imageUrl;
				    			this.expander.description = current.description;
				    			this.expander.url = current.url;
				    			
				    			playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			    				
			    			} else {
			    				playlist = null;
			    			}
		    			} else {
		    				playlist = null;
		    			}
		    		} else {
		    			playlist = null;
		    		}
		    		
		    		// Checked after build, so a cancel that arrives mid-expansion discards the
		    		// result.
		    		boolean expanderCancelled = this.expander != null && this.expander.isCancelled();
		    		
		    		if (expanderCancelled) {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			this.broadcastError(null, playlistId);
		    			return;
		    		}
		    		
		    		if (playlist != null) {
		    			this.setStatus(PlaylistStatus.EXPANDED);	    			
		    			// Receives the expanded playlist; currentPlaylist is only replaced below.
		    			AudioService.onPlaylistExpanded(playlist);
		    			
		    			if (playlist != null) {
			    			Intent expanded = new Intent();
				    		
				    		expanded.setAction(Audio501661_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
				    		expanded.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		Audio501661_PlaylistManager.currentPlaylist = playlist;
				    		
				    		expanded.putExtra(Audio501661_PlaylistManager.EXTRA_PLAYLIST_ID,
				    				playlist.id);
				    		
				    		this.broadcastManager.sendBroadcast(expanded);
		    			}
		    						    			
		    			// Saving happens after the EXPANDED broadcast, so the SAVED or
		    			// ERROR_SAVING status replaces EXPANDED.
		    			if (save) {
		    				this.savePlaylist(playlist, filename);
		    			}
		    			
		    		} else {  	
		    			
		    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			this.broadcastError(null, playlistId);
		    		}
	    				    		
	    		} else {
	    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			this.broadcastError(null, null);
	    		}
		    		
	    	} else if (Audio501661_PlaylistManager.ACTION_SAVE.equals(action)) {
    			
    			// Set before savePlaylist so that onDestroy already sees SAVING and does not
    			// cancel the loader.
    			this.setStatus(PlaylistStatus.SAVING);
        		
    			final Playlist playlist = Audio501661_PlaylistManager.currentPlaylist;	    		
	    		final String filename = intent.getStringExtra(Audio501661_PlaylistManager.EXTRA_FILENAME);	    		
	    			    		
	    		this.savePlaylist(playlist, filename);
	    	
    		} else if (Audio501661_PlaylistManager.ACTION_CANCEL.equals(action)) {
    			// Cancellation is handled in onStartCommand.
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		if (Audio501661_PlaylistManager.ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			
    			if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (this.expander != null) {
    				this.expander.cancel();
    			}    			
    			
    			// stopSelf leads to onDestroy, which cancels again. The CANCEL intent is still
    			// queued by super and ends in the empty branch of onHandleIntent.
    			this.stopSelf();
    		}
    	}	
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
