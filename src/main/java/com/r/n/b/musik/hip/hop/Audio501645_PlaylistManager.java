/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Each step writes a
 * PlaylistStatus both to a volatile field and to private SharedPreferences, so the static query
 * methods can read the status without a running service instance. The loaded or expanded playlist
 * lives in a static field, where the EXPAND and SAVE actions pick it up; expanding therefore needs
 * a prior load or a setCurrentPlaylist call. Cancellation is applied from onStartCommand on the
 * main thread, because a queued cancel intent would only reach onHandleIntent after the current
 * work finished.
 */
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

public class Audio501645_PlaylistManager extends IntentService {
	
	/**
	 * Used in this class only as the value returned by getActionPrefix.
	 */
	private static final String PREFIX = "com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.";

	/**
	 * Preferences file that holds the status under PREF_STATUS, read back by the static getStatus.
	 */
	private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Maximum playlist age in milliseconds, checked in loadPlaylist; a value of 0 or less turns
	 * the age check off, and a missing extra falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION = "com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.action.";

	private static final String BROADCAST = "com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.";
	
	/**
	 * Package-visible so receivers can register for it; the intent carries EXTRA_STATUS and, when
	 * known, the filename and playlist id.
	 */
	static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	
	private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String ACTION_SAVE = ACTION + "SAVE";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String ACTION_CANCEL = ACTION + "CANCEL";

	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty; LOAD and EXPAND write it and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio501645_PlaylistManager() {
        super("Audio501645_PlaylistManager");
    }
    
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives every later load or
     * expand on this instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    public static String getActionPrefix () {
    	return PREFIX;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so it can stop a load or expand
    	// while onHandleIntent is still busy; the cancel intent still goes to super and is later
    	// ignored by onHandleIntent.
    	if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		
    		if(playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		
    		this.stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // A loader in use while status is SAVING is left alone, so a save in progress can finish;
        // a running or pending load is marked cancelled.
        if((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning()
        		|| playlistLoader.isPending())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
    		String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			DEFAULT_MAX_AGE_MILLISECS);
            	        	
            	// A null or empty filename skips loading and reports ERROR_LOADING.
            	if((filename != null) && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	
                	// Cancellation wins over the result: even a playlist that did load is dropped,
                	// and status is overwritten with CANCELLED_LOADING.
                	if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                			|| (playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	}
                	else {
                		if(playlist != null) {
                			if (playlist != null){
                    			Intent localIntent = new Intent();
                    			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			
                    			// Stored before the broadcast is sent, so a receiver calling
                    			// getCurrentPlaylist sees the new playlist.
                    			currentPlaylist = playlist;
                    			
                    			localIntent.putExtra(EXTRA_FILENAME, filename);
                    			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    			broadcastManager.sendBroadcast(localIntent);
                			}
                    	}
                		else {
                			Intent localIntent = new Intent();
                			localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Status here can be STALE, NOT_FOUND or ERROR_LOADING.
                			localIntent.putExtra(EXTRA_STATUS, status.name());
                			localIntent.putExtra(EXTRA_FILENAME, filename);
                			broadcastManager.sendBroadcast(localIntent);
                		}
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = currentPlaylist;
            	
            	Playlist newPlaylist = null;
            	
            	if(playlist != null) {
            		String playlistID = playlist.id;
                	// All four array ids must be supplied; a missing extra yields 0, which is then
                	// passed to getStringArray.
                	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);            	
                	// Saving after expansion needs both a non-empty filename and the flag set to
                	// true.
                	boolean save = (filename != null) && !("".equals(filename)) && intent.getBooleanExtra(
                			EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	// The playlist is already known to be non-null here, so this branch is entered
                	// only when cancelled is set.
                	if (cancelled || (playlist == null)) {
                		
                		if(cancelled) {
                			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        	broadcastError(null, playlist.id);
                        	return;
                		}
                	}
                	else {
                		if(playlist != null) {
                        	Resources resources = this.getResources();
                    		
                        	if(resources != null) {
                        		// Kept in the field so that onStartCommand and onDestroy can
                        		// cancel it while addTracks runs.
                        		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        		
                        		if(playlistExpander != null) {
                        			String[] files = resources.getStringArray(filesResID);
                        			String[] titles = resources.getStringArray(titlesResID);
                        			String[] descriptions = resources.getStringArray(descriptionsResID);
                        			String[] trackTypes = resources.getStringArray(trackTypesResID);
                        			Playlist.PlaylistBuilder expander = playlistExpander;
                        			// Copies the path, image and current index from the old
                        			// playlist so the expanded one keeps its playback position.
                        			expander.path = playlist.name;
                        			expander.imageUrl = playlist.imageUrl;
                        			expander.currentIndex = playlist.currentIndex;
                        			newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                				}
                        	}
            			}
                	}
                	
                	// Checked after build so a cancel that arrives during addTracks discards the
                	// new playlist.
                	if((playlistExpander != null) && (playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistID);
                	}
                	else {
                    	if(newPlaylist != null) {
                    		setStatus(PlaylistStatus.EXPANDED);
                    		// Receives the expanded playlist; currentPlaylist is swapped only
                    		// afterwards.
                    		AudioService.onPlaylistExpanded(newPlaylist);
                    		
                    		if (newPlaylist != null){
                    			Intent localIntent = new Intent();
                    			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			
                    			currentPlaylist = newPlaylist;

                    			localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    			broadcastManager.sendBroadcast(localIntent);
                    		}
                    		
                    		// savePlaylist sends its own SAVED or error broadcast and moves status
                    		// on to SAVING, then SAVED or ERROR_SAVING.
                    		if(save) {
                    			savePlaylist(newPlaylist, filename);
                    		}
                    	}
                    	else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	broadcastError(null, playlistID);	
                    	}
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                } 	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; a null playlist or empty filename ends in
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}

	/**
	 * Max age 0 turns off the staleness check, so a playlist loaded from this intent is never
	 * rejected as too old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio501645_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

    /**
     * Returns null whenever no playlist is read (stale, not found, failed or cancelled); on a
     * cancel without failure the status stays LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before load so the age is measured against the time of the request, not
				// the time the load ended.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// Check not cancelled at any point after loading
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: maxAge 86,400,000 and a timestamp two hours before now give an age
					// of 7,200,000, which passes; a timestamp later than now gives a negative age
					// and counts as stale unless maxAge is 0 or less.
					long age = now - playlistLoader.timestamp;
					
					// Make sure playlist isn't too old
					if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = playlistLoader.read(this);
						
						// No point checking for cancellation from now on 
						// - the playlist has loaded
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    /**
     * Reuses the shared playlistLoader field for the save, which is why onDestroy checks for
     * SAVING before cancelling it. Only a successful save returns early; invalid input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if((playlist != null) && (filename != null) && !("".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		
    		if(playlistLoader != null) {
    			try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
	            	Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so the persisted status is in place before any broadcast that
     * follows and getStatus callers see it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = 
    			getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
    	
    	if(preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if(editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Reads the status field, so setStatus must be called first for the broadcast to carry the
     * right status.
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {			
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {			
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(localIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the persisted value, and returns UNKNOWN if none was ever written; valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = 
    			context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
    	
    	if((preferences != null) && preferences.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(
    				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * These helpers all compare against the persisted status, not the field of a running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
}
