/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents. A cancel intent is caught earlier
 * in onStartCommand on the main thread, so it can flag the running loader or builder while a job
 * is still in progress. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, which the static getStatus helpers read back. Results go out as local
 * broadcasts. The static currentPlaylist is both the input to expand and save and the place where
 * loaded or expanded playlists end up.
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

public class Audio501651_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 * broadcastError and broadcastPlaylistNotLoaded copy its name into their intents.
	 */
	private volatile PlaylistStatus 			status 			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistBuilder 	playlistExpander;
	private 		 LocalBroadcastManager 		broadcastManager;
	private volatile boolean					cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist. Expand and save read it; the loaded and expanded broadcasts overwrite
	 * it.
	 */
	private          static Playlist			currentPlaylist;

	public Audio501651_PlaylistManager()
	{
		super("Audio501651_PlaylistManager");
	}
	
	@Override public void onDestroy()
	{
		// A loader that is running while the status is SAVING is left alone, so only a load job is
		// marked cancelled when the service dies.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	/*												Lifecycle										  */
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	// IntentService automatically stops itself when the queue has been handled
	@Override protected void onHandleIntent(final Intent intent)
	{
		// A null intent carries no action, so there is nothing to run.
		if (intent == null)
		{
			return;
		}
		 
		final String 	action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			// defaults to one day
			final String  filename   			=  intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
			// createLoadIntent passes 0 instead, which turns the age check off.
			final long    maxAgeMillisecs		=  intent.getLongExtra  (EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist loadedPlaylist = null;

			// A null or empty filename fails at once with ERROR_LOADING, and the error broadcast
			// then carries no filename.
			if (filename != null && !"".equals(filename))
			{
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}

			// Checked after loading, so a cancel that arrives during the load wins over any
			// result, including a playlist that loaded successfully.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			// A null result here means STALE, NOT_FOUND or ERROR_LOADING was already set by
			// loadPlaylist, and the not-loaded broadcast reports that status.
			if (loadedPlaylist != null)
			{
				broadcastPlaylistLoaded(loadedPlaylist, filename);
			}
			else
			{
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever playlist is current. If none is set, it ends in
			// ERROR_EXPANDING with no id.
			final Playlist originalPlaylist	     	=  currentPlaylist;
			Playlist expandedPlaylist           	=  null;

			if (originalPlaylist != null)
			{
				final String playlistId      		=  originalPlaylist.id;
				final int 	 filesResId				=  intent.getIntExtra   (EXTRA_FILES_RES_ID,		 0);
				final int 	 titlesResId			=  intent.getIntExtra   (EXTRA_TITLES_RES_ID, 		 0);
				final int 	 descriptionsResId		=  intent.getIntExtra   (EXTRA_DESCRIPTIONS_RES_ID,  0);
				final int 	 trackTypesResId		=  intent.getIntExtra	(EXTRA_TRACK_TYPES_RES_ID,   0);
				final String filename				=  intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a usable filename and the flag, so the flag alone with an
				// empty filename skips the save.
				final boolean saveAfterExpanding	=  (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, originalPlaylist.id);

					return;
				}
				else if (originalPlaylist != null)
				{
					final Resources resources = getResources();
					
					if (resources != null)
					{
						 playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.category);
	
						 if (playlistExpander != null)
						 {
							 final String[] files			= resources.getStringArray(filesResId);
							 final String[] titles   		= resources.getStringArray(titlesResId);
							 final String[] descriptions	= resources.getStringArray(descriptionsResId);
							 final String[] trackTypes		= resources.getStringArray(trackTypesResId);
							 
							 playlistExpander.path				  =  originalPlaylist.name;
							 playlistExpander.description		  =  originalPlaylist.description;
							 playlistExpander.author			  =  originalPlaylist.author;
							 playlistExpander.url				  =  originalPlaylist.url;
							 
							 // The four resource arrays go to the builder together, with the
							 // metadata copied from the original playlist, and build yields the
							 // expanded playlist.
							 expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
																.build();
						}
					}
				}
				
				// The builder may have been cancelled from the main thread during addTracks, and
				// in that case the built result is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
					
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist; the broadcast below then makes the
					// expanded one current.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastPlaylistExpanded(expandedPlaylist);
					
					// The save runs only after the expanded broadcast has made the expanded
					// playlist current. It sets its own SAVING, SAVED or ERROR_SAVING status.
					if (saveAfterExpanding)
					{
						savePlaylist 	 (expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves currentPlaylist as it is. If there is no playlist or no filename, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancel has already been handled in onStartCommand, so the queued intent has nothing
			// left to do.
			;
		}		
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Handled here, before super queues the intent, because the worker thread is busy with
			// the job that needs cancelling.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// onDestroy then runs, which cancels the loader and the builder again.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override public void onCreate()
	{
		super.onCreate();

		// Set before any intent is handled, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /*										External Interface										  */
    ////////////////////////////////////////////////////////////////////////////////////////////////
	
    static PlaylistStatus getStatus(final ContextWrapper wrapper)
    {
    	final PlaylistStatus defaultResult		   = PlaylistStatus.UNKNOWN;    	
    	// The preferences file name is the action prefix with its trailing full stop removed, so
    	// it must match the name setStatus writes to.
    	final SharedPreferences sharedPreferences  = wrapper.getSharedPreferences(Audio501651_PlaylistManager.getActionPrefix().substring(0, getActionPrefix().length() - FULL_STOP_PADDING), Context.MODE_PRIVATE);
    	
    	// The stored value is a PlaylistStatus name written by setStatus. A missing key gives
    	// UNKNOWN.
    	return ((sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) ?
    			 PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, defaultResult.name())) :
    			 					    defaultResult);
    }
    
    static boolean isLoading(final ContextWrapper wrapper)
    {
    	final PlaylistStatus status = getStatus(wrapper);
    	
    	// EXPANDING also counts as loading.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper wrapper)
    {
    	return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper wrapper)
    {
    	final PlaylistStatus status = getStatus(wrapper);
    	
    	// EXPANDING also counts as saving, since an expand job may end with a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
   		Audio501651_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return  currentPlaylist;
    }
        
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /*											Constants											  */
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix()
	{
		return "com.r.n.b.musik.hip.hop.Audio501651.PlaylistManager.";
    }
	
	private  static final String ACTION_PREFIX   		   	    		=  getActionPrefix();
	
	public static final String ACTION_LOAD						 		=  ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND				     		=  ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE						 		=  ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL					 		=  ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX  		    		=  ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED	 	 		=  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	    		=  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         		=  BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED			=  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR							=  BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX      						=  "com.r.n.b.musik.hip.hop.PlaylistManager.extra.";
	public static final String EXTRA_STATUS			   					=  EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID	   					=  EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID	   					=  EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 		    	=  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID					=  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME           				=  EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID        				=  EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS  				=  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  				=  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    public static final String PREF_STATUS			 				    =  "STATUS";
    private static final int   FULL_STOP_PADDING						=  1;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /*												Helpers											  */
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    static Intent createLoadIntent(final Context context, final String filename)
    {
		final Intent intent =  new Intent(Audio501651_PlaylistManager.ACTION_LOAD, null, context, Audio501651_PlaylistManager.class);			
			 		 		 intent.putExtra(Audio501651_PlaylistManager.EXTRA_FILENAME,   		  filename);
							 // A maximum age of 0 fails the maxAgeMillisecs > 0 test in
							 // loadPlaylist, so a playlist loaded through this intent is never
							 // rejected as stale.
							 intent.putExtra(Audio501651_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
    	return intent;
    }
    
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// A new loader for each load, stored in the field so that onDestroy and onStartCommand can
		// cancel it.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			Playlist playlist =  null;
			 
			try
			{	
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				
				// A cancelled or failed loader yields no playlist. A failed one sets
				// ERROR_LOADING; a cancelled one leaves the status to the caller.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
		        // now is taken before load, so the time spent loading does not add to the file's
		        // age.
		        final long fileAgeMillisecs = (now - playlistLoader.timestamp);
		        
		        // Example: with the one-day limit of 86400000 and a file two days old, the age is
		        // 172800000, which exceeds the limit, so the result is STALE. A timestamp in the
		        // future gives a negative age and is also STALE.
		        if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
		        {
					setStatus(PlaylistStatus.STALE);
		        	return null;
		        }
				
			    // Only read after the cancel, failure and age checks pass. AudioService is told
			    // before the caller broadcasts.
			    playlist = playlistLoader.read(this);
			    
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
				// caller then sends the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is built around the playlist to save and replaces the field, which is why
			// onDestroy skips it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				 try
				 {
					 playlistLoader.save(this, filename);
					 
					 setStatus(PlaylistStatus.SAVED);
					 
					 broadcastPlaylistSaved(filename);
					 
					 return;
				 }
				 catch (IOException e)
				 {
					 e.printStackTrace();
				 }
			}
		}
		
		// Reached on bad arguments or when the save throws an IOException. The error broadcast
		// carries the filename, which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		// commit writes synchronously, so getStatus sees the new value as soon as this returns.
		final SharedPreferences sharedPreferences  = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - FULL_STOP_PADDING), Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null)
			{
				editor .putString	   (PREF_STATUS, status.name())
					   .commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String filename)
	{
		final Intent intent = new Intent();
		
					 intent .setAction		 	  (BROADCAST_PLAYLIST_LOADED)
							.addCategory	 	  (Intent.CATEGORY_DEFAULT);
					 
					  			  // Making the playlist current here ties the broadcast to the
					  			  // state change, so receivers can read it with
					  			  // getCurrentPlaylist.
					  			  currentPlaylist = loadedPlaylist;
						 intent  .putExtra		  (EXTRA_FILENAME, filename)
								 .putExtra	 	  (EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		
					 intent .setAction		 (BROADCAST_PLAYLIST_NOT_LOADED)
							.addCategory	 (Intent.CATEGORY_DEFAULT)
						 	.putExtra		 (EXTRA_STATUS, 	status.name())
							.putExtra		 (EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
	{
		final Intent intent = new Intent();
		
					 intent	.setAction  (BROADCAST_PLAYLIST_EXPANDED)
					  	   .addCategory(Intent.CATEGORY_DEFAULT);
		
				  			  currentPlaylist = expandedPlaylist;
						 intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		
		
					 intent	.setAction		 (BROADCAST_PLAYLIST_SAVED)
							.addCategory 	 (Intent.CATEGORY_DEFAULT)
						 	.putExtra	 	 (EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		
					 // The status is read from the field, so callers must call setStatus before
					 // broadcastError.
					 intent	.setAction	 (BROADCAST_ERROR)
							.addCategory (Intent.CATEGORY_DEFAULT)
							.putExtra	 (EXTRA_STATUS, status.name());

					 if (filename != null)
					 {
						 intent.putExtra(EXTRA_FILENAME, filename);
					 }
					 
					 if (playlistId != null)
					 {
						 intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					 }
					 
		broadcastManager.sendBroadcast(intent);
	}
}
