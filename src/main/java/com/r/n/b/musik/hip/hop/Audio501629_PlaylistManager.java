/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in shared preferences, so the static helpers such as isLoading can check
 * progress from any context. Load reads a playlist file, rejects it as STALE when it is older than
 * a maximum age, and puts the result in the static currentPlaylist. Expand rebuilds that playlist
 * with tracks from four string-array resources and can then save it, while save writes
 * currentPlaylist to a file. Cancel is acted on in onStartCommand, which sets a flag and cancels
 * the active loader or builder.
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

public class Audio501629_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name starts with this prefix. getActionPrefix exposes it, and
     * with its trailing dot removed it also names the preferences file that setStatus writes and
     * readStatus reads.
     */
    private static final String ACTION_PREFIX = 
            "com.r.n.b.musik.hip.hop.Audio501629.PlaylistManager.";
    
    private static final String ACTION_CANCEL = 
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = 
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = 
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = 
            ACTION_PREFIX + "action.SAVE";
    
    /**
     * Extras use their own prefix, separate from the action prefix above.
     */
    private static final String EXTRA_PREFIX = 
            "com.r.n.b.musik.hip.hop.PlaylistManager.";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = 
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = 
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = 
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREF_STATUS = 
            "STATUS";

    // broadcast actions
    private static final String PLAYLIST_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * ERROR broadcasts carry EXTRA_STATUS with the current status name, plus the filename or
     * playlist id when the caller knows it.
     */
    private static final String ERROR = 
            ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Static, so a playlist set by one load stays available to later expand and save requests and
     * to getCurrentPlaylist, even after this service instance stops.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Status of the most recent step. broadcastError and the PLAYLIST_NOT_LOADED broadcast report
     * its name, so each caller sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio501629_PlaylistManager()
    {
        super("Audio501629_PlaylistManager");
    }
    
    /**
     * Sets a max age of 0, which turns off the age check in loadPlaylist, so any existing file is
     * accepted. A load intent without this extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, 
                context, Audio501629_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the deserialized playlist only when the load was neither cancelled nor failed and
     * the file is fresh enough. Otherwise it returns null, leaving the status as NOT_FOUND, STALE,
     * ERROR_LOADING, or LOADING after a cancel.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured from when the
                // load started.
                final long now = System.currentTimeMillis();
                
                // load from the file
                playlistLoader.load(this, filename);
                
                // A cancelled load sets no status here, so it stays LOADING and null is returned.
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, fileAge is 90,000,000, which is above the limit, so the status is
                    // STALE. A timestamp in the future gives a negative age, which is also STALE
                    // whenever a limit is set.
                    final long fileAge = now - playlistLoader.timestamp;
                    
                    if((maxAgeMillis <= 0L) || ((fileAge >= 0L) && 
                            (fileAge <= maxAgeMillis)))
                    {
                        // deserialize the playlist
                        playlist = playlistLoader.read(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Runs before onHandleIntent sets currentPlaylist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass, so a missing file is reported as NOT_FOUND and not as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none is stored. A
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if((prefs != null) && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename counts as an error, and nothing is written.
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. An IOException sets
     * ERROR_SAVING and sends ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = false;
        
        if((playlist == null) || 
                (filename == null) || ("".equals(filename)))
        {
            error = true;
        }
        else
        {
            // While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    // serialize the playlist to the output file
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The write uses commit, which is synchronous, so readStatus called from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Reports the current status field, not a parameter, so callers must call setStatus first.
     * Null arguments are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // package access
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving also counts it, so during an expansion
        // both isLoading and isSaving report true.
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate
    
    /**
     * Cancels the loader only when no save is under way, so a save in progress is not interrupted.
     * The expander is cancelled whenever it is running or pending.
     */
    @Override 
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null)
            {
                if(playlistLoader.isRunning() || playlistLoader.isPending())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null)
        {
            if(playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                
                if((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is detected in three ways: the service flag, the loader's state
                    // or the expander's state. Any one of them turns the result into
                    // CANCELLED_LOADING with an ERROR broadcast instead of a loaded or not-loaded
                    // broadcast.
                    if(!cancelled && ((playlistLoader == null) || 
                            !playlistLoader.isCancelled()) && ((playlistExpander == null) || 
                                    !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // if the playlist was not loaded for some reason
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, 
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, 
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion starts from whatever a previous load or expansion left in
                // currentPlaylist. If it is null, the result is ERROR_EXPANDING and an ERROR
                // broadcast with neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    Playlist expandedPlaylist = null;
                    Resources res = getResources();
                    
                    String playlistId = playlist.id;
                    
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns saving off.
                    final boolean saveAfterExpanding = 
                            ((filename == null) || "".equals(filename)) ? false :
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                        false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expansion before any work is done.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        if(res != null)
                        {
                            // The builder takes the id and name, and the metadata fields are
                            // copied below. The tracks come only from the four resource arrays.
                            playlistExpander = 
                                    new Playlist.PlaylistBuilder(playlist.id, 
                                            playlist.name);
                            if(playlistExpander != null)
                            {
                                String[] files = 
                                        res.getStringArray(filesResId);
                                String[] titles = 
                                        res.getStringArray(titlesResId);
                                String[] descriptions = 
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes = 
                                        res.getStringArray(trackTypesResId);
                                
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.options = playlist.options;
                                expandedPlaylist = 
                                playlistExpander.addTracks(files, titles, 
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // The builder may have been cancelled from onStartCommand or onDestroy while
                    // tracks were being added, and in that case the status becomes
                    // CANCELLED_EXPANDING instead of EXPANDED.
                    if((playlistExpander == null) || !playlistExpander.isCancelled())
                    {
                        if(expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if(expandedPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Replaces the stored playlist with the expanded one before
                                // broadcasting its id.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            // Saving runs on the same worker thread, so the status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if(saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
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
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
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

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever currentPlaylist holds when this intent is handled; null gives
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    } // onHandleIntent

    /**
     * IntentService calls this on the main thread before queueing the intent, so a cancel takes
     * effect right away and does not wait behind the running request. super still queues the
     * cancel intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, 
            final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // Nothing in this class clears the flag, so it stays set for the rest of this
                // instance's life.
                cancelled = true;
                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
