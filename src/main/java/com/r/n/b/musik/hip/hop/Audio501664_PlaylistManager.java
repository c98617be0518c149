/*
 * Runs playlist work one intent at a time on an IntentService worker thread. Load intents read a
 * playlist file and check its age, expand intents build a fuller playlist from the current one
 * plus four string-array resources, and save intents write the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static readStatus helpers. Outcomes go out as local
 * broadcasts carrying a filename or playlist id, while the playlist itself is kept in a static
 * field and passed to AudioService. Cancel intents are handled early in onStartCommand, which
 * flags and cancels the loader and expander the worker thread is using; that is why those fields
 * are volatile.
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

public class Audio501664_PlaylistManager extends IntentService
{
    public Audio501664_PlaylistManager()
    {
        // The name given to the superclass labels the worker thread that runs onHandleIntent.
        super("Audio501664_PlaylistManager");
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, because savePlaylist reuses mLoader for
        // the loader that writes the file; otherwise a running or pending load is marked cancelled
        // before the service goes away.
        if (status != PlaylistStatus.SAVING && mLoader != null && (mLoader.isRunning() || mLoader.isPending()))
        {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expansion still running or pending is cancelled the same way.
        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending()))
        {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each branch sets its starting status first, so readStatus reports the activity while the
        // work runs.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent .getStringExtra(EXTRA_FILENAME);
                // Without this extra, a file older than one day counts as stale; createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING; broadcastError
                // adds the filename only when it is non-null.
                if (filename == null || filename.equals(""))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);   
                    // Cancellation is checked after loadPlaylist returns, because onStartCommand
                    // can set mCancelled or cancel the loader while the load runs; a cancel is
                    // reported as CANCELLED_LOADING ahead of any result.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent2Broadcast = new Intent();
                            intent2Broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current, so a later expand or save
                            // intent works on it; only its id travels in the broadcast.
                            mCurrentPlaylist = playlist;
                            intent2Broadcast.putExtra(EXTRA_FILENAME, filename);
                            intent2Broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(intent2Broadcast);
                        }
                        return;
                    }
                    else
                    {
                        // A null result without a cancel sends the status left by loadPlaylist,
                        // such as STALE or NOT_FOUND, by name so receivers can tell why.
                        Intent intent2Broadcast = new Intent();
                        intent2Broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2Broadcast.putExtra(EXTRA_STATUS, status.name());
                        intent2Broadcast.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(intent2Broadcast);
                        return;
                    }   
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on mCurrentPlaylist, set by an earlier load, expansion or
                // setCurrentPlaylist, and never on a playlist from the intent; with none it fails
                // with ERROR_EXPANDING.
                Playlist playlist = mCurrentPlaylist;
                Playlist expandedPlaylist;
                String playlistId = null;
                int relativePathsId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesId;
                String filename;
                boolean saveAfterExpanding = false;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;

                // Each missing id extra becomes 0; the four arrays are then read by these ids.
                relativePathsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs both the flag and a non-empty filename; otherwise the
                // expanded playlist is only broadcast.
                saveAfterExpanding = (filename != null && !"".equals(filename)
                        &&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before expansion began stops here and reports the current
                // playlist's id.
                if (mCancelled)
                {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // The builder is stored in mExpander before any tracks are added, so
                        // onStartCommand or onDestroy can cancel it mid-build.
                        mExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (mExpander != null)
                        {
                            String[] relativePaths = resources.getStringArray(relativePathsId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            // Album, author and both track types are copied from the current
                            // playlist so the expanded one keeps them; the tracks come from the
                            // four arrays passed together to addTracks.
                            mExpander.album = playlist.album;
                            mExpander.author = playlist.author;
                            mExpander.trackType = playlist.trackType;
                            mExpander.defaultTrackType = playlist.defaultTrackType;
                            expandedPlaylist = mExpander.addTracks(relativePaths, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }
                else
                {
                    expandedPlaylist = null;
                }

                // A cancel during addTracks or build is seen on the builder afterwards and takes
                // precedence over any playlist it returned.
                if ((mExpander != null && mExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    /*
                     * First broadcast the playlist expansion to all activities so
                     * this can be reflected in GUI objects. Then, if saveAfterExpanding
                     * is true, save the expandedPlaylist and broadcast that to all
                     * activities.
                     */
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent intent2Broadcast = new Intent();
                        intent2Broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later save intent
                        // writes the expanded version.
                        mCurrentPlaylist = expandedPlaylist;
                        intent2Broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mBroadcastManager.sendBroadcast(intent2Broadcast);
                    }

                    if (saveAfterExpanding)
                    {
                        // savePlaylist moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Save writes whatever playlist is current; a null playlist or empty filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = mCurrentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME); 

                savePlaylist(playlist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before it is queued, by
     * cancelling any running load or expansion and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag stays set for the life of this instance, so any queued load or expand
                // it handles later is reported as cancelled.
                mCancelled = true;
                if (mLoader != null)
                {
                    // The loader is cancelled by setting its state field, as onDestroy also does.
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (mExpander != null)
                {
                    mExpander.cancel();
                }

                Audio501664_PlaylistManager.this.stopSelf();
            }
        }
        // The intent still goes to the superclass, so the cancel action is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader and builder are created on the worker thread but cancelled from onStartCommand
     * and onDestroy, so the fields are volatile to make each new object visible there.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistBuilder mExpander;
    private volatile boolean mCancelled;
    /**
     * Mirrors the status last written by setStatus; broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Static, so the current playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist mCurrentPlaylist;

    private static final String PREFIX = "com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.";
    // Extras use a prefix without the "Audio501664" part.
    private static final String EXTRA_PREFIX = "com.r.n.b.musik.hip.hop.PlaylistManager.";
    /**
     * Status is kept in this preferences file under KEY_STATUS so other components can read it
     * without reaching the service.
     */
    private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Number of milliseconds in one 24 hour day
    public static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so receivers must register with
        // LocalBroadcastManager in the same process.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Exposes the prefix used by actions and broadcasts; extras use the separate EXTRA_PREFIX.
     */
    public static String getPrefix()
    {
        return PREFIX;
    }


    /**
     * Creates an intent that asks this service to load the playlist stored in the
     * given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filePath)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501664_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Returns UNKNOWN when the key has never been written; a stored name is turned back into the
     * enum by valueOf, which throws IllegalArgumentException if it matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(name);
        }

        return value;
    }

    static Playlist getCurrentPlaylist()
    {
        return mCurrentPlaylist;
    }

    /**
     * Lets callers replace the playlist that the next expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio501664_PlaylistManager.mCurrentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any context,
     * even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status1 = readStatus(context);
        return (status1 == PlaylistStatus.LOADING || status1 == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status1 = readStatus(context);
        return (status1 == PlaylistStatus.SAVING || status1 == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first, then the name is written with commit(), which is synchronous, so
        // a readStatus call made right after sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(KEY_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent2Broadcast = new Intent();
        intent2Broadcast.setAction(BROADCAST_ERROR);
        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, for example CANCELLED_EXPANDING as
        // against ERROR_EXPANDING; filename and id are added only when given.
        intent2Broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent2Broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent2Broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent2Broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, an empty filename or an IOException from save all fall through to
        // ERROR_SAVING and an error broadcast; only a finished save returns early with SAVED.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces any load loader in mLoader; onDestroy checks for SAVING
            // status before cancelling it.
            mLoader = new Playlist.PlaylistLoader(playlist);

            if (mLoader == null)
            {
                return;
            }

            try
            {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent2Broadcast = new Intent();
                intent2Broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intent2Broadcast.putExtra(EXTRA_FILENAME, filename);
                mBroadcastManager.sendBroadcast(intent2Broadcast);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    private Playlist loadPlaylist(String strFilePath, long maxAgeMillisecs)
    {
        // The new loader is stored before loading starts so a cancel from onStartCommand can reach
        // it.
        mLoader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (mLoader != null)
        {
            try
            {
                // The time is taken before loading, so the age compares the file's timestamp with
                // the moment loading began.
                final long now = System.currentTimeMillis();
                mLoader.load(this, strFilePath);
                // A cancelled load leaves the status at LOADING; onHandleIntent then reports it as
                // CANCELLED_LOADING.
                if (mLoader.isCancelled() || mLoader.isFailed())
                {
                    /*
                     * The load was cancelled or interrupted, so the partially
                     * loaded contents are not processed.
                     */
                    if (mLoader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                else
                {
                    long age = now - mLoader.timestamp;

                    // With the default limit of 86,400,000 ms, a file stamped 25 hours before
                    // gives an age of 90,000,000 and is STALE; a negative age, meaning a timestamp
                    // in the future, is STALE too; a limit of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        /*
                         * Too old for use.
                         */
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                    else 
                    {
                        // Only a fresh file is read into a playlist, and AudioService is told of
                        // it before onHandleIntent broadcasts it.
                        result = mLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
                // has to come before the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
}
