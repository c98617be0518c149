/*
 * Runs playlist work on IntentService's worker thread, one queued intent at a time: loading a
 * playlist file through Playlist.PlaylistLoader, expanding the current playlist with tracks from
 * resource string arrays through Playlist.PlaylistBuilder, and saving it. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * report progress to other components without a service instance. Outcomes go out as
 * LocalBroadcastManager intents: loaded, not loaded, expanded, saved or error. The static
 * currentPlaylist holds the last loaded or expanded playlist, and expand and save read it, so a
 * load or setCurrentPlaylist must come first. Cancel requests bypass the queue through
 * onStartCommand and flag the running loader or builder.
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

public class Audio501655_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts share PREFIX, but extra keys use the shorter EXTRA_PREFIX, so extras
     * must be read with these constants rather than rebuilt from PREFIX.
     */
    public static final String PREFIX = "com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String EXTRA_PREFIX = "com.r.n.b.musik.hip.hop.PlaylistManager.";
    public static final String EXTRA_DESC_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread; savePlaylist also reuses it for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Only set to true, in onStartCommand, so once a cancel arrives every later intent handled by
	 * the same instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio501655_PlaylistManager() {
		super("Audio501655_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501655_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or an exception, setting the matching status in
	 * each case except cancel, which the caller turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist pl = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so load time is not counted in the age; with a one-day limit
				// and a file stamped two days earlier, age is 172800000 > 86400000, giving STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) return pl;
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				final long age = now - loader.timestamp;
				// A timestamp in the future gives a negative age and also counts as stale; a max
				// age of 0 or less skips the check entirely.
				if ((maxAgeMillisecs > 0) &&
					((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist is only read once it is known to be fresh, and AudioService hears
				// of it before the caller broadcasts.
				pl = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
                return pl;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return pl;
	}
	
	/**
	 * Uses the same preferences name and "STATUS" key as setStatus, and gives UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context
			.getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			pls = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return pls;
	}
	
	public static String getPrefix() {
	    return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
	    currentPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the save runs through a new loader held in the loader field.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
	    if ((pl == null) || (filename == null) || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	        return;
	    }
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(pl);
	    if (loader == null) return;
	    try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
	}
	
	/**
	 * commit() stores the value synchronously on the calling thread, so the status is written
	 * before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
		    final SharedPreferences.Editor edit = prefs.edit();
		    if (edit != null) {
		    	edit.putString("STATUS", newStatus.name());
		    	edit.commit();
		    }
		}
	}
	
	/**
	 * Sends the current status name, so callers set the specific error status before calling this.
	 */
	private void broadcastError(String filename, String id) {
	    final Intent intent = new Intent();
	    intent.setAction(ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	    if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus pls = readStatus(context);
        return ((pls == PlaylistStatus.LOADING) || (pls == PlaylistStatus.EXPANDING));
    }
	
	static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus pls = readStatus(context);
        return ((pls == PlaylistStatus.SAVING) || (pls == PlaylistStatus.EXPANDING));
    }
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Created before any intent is handled, since every outcome path broadcasts through it.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Stop any unfinished load, and any unfinished expansion
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		// Ignored, as when the system restarts the service without an intent.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;
			}
			final Playlist pl = loadPlaylist(filename, maxAge);
			// Checked after loading returns because onStartCommand may have set the flag or
			// cancelled the loader mid-load; cancellation is reported as an error broadcast, not
			// as PLAYLIST_NOT_LOADED.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
			    setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			}
			if (pl != null) {
			    if (pl != null) {
    			    Intent done = new Intent();
    			    done.setAction(PLAYLIST_LOADED);
    			    done.addCategory(Intent.CATEGORY_DEFAULT);
    			    // Updated only on success, so later expand and save intents work on this
    			    // playlist.
    			    currentPlaylist = pl;
    			    done.putExtra(EXTRA_FILENAME, filename);
    			    done.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    			    broadcastManager.sendBroadcast(done);
                }
			} else {
			    Intent done = new Intent();
                done.setAction(PLAYLIST_NOT_LOADED);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why.
                done.putExtra(EXTRA_STATUS, status.name());
                done.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(done);
			}
			return;
		}
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once so the rest of the expansion uses one playlist even if currentPlaylist
            // changes.
            final Playlist orig = currentPlaylist;
            if (orig == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = orig.id;
            // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null or empty filename turns saving off.
            final boolean thenSave = (filename == null || "".equals(filename) ? false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist newPl = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, orig.id);
                return;
            } else if (orig != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder keeps the original id and name, and the metadata copied below,
                    // so the expanded playlist replaces the original under the same id.
                    expander = new Playlist.PlaylistBuilder(orig.id, orig.name);
                    if (expander != null) {
                        final String[] filepaths = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.groupTitles = orig.groupTitles;
                        expander.description = orig.description;
                        expander.groupTitleArtMap = orig.groupTitleArtMap;
                        expander.imageUrl = orig.imageUrl;
                        newPl = expander.addTracks(filepaths, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // onStartCommand may have called expander.cancel() while tracks were being added, so
            // the built result is dropped.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (newPl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast goes out and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(newPl);
                if (newPl != null) {
                    Intent done = new Intent();
                    done.setAction(PLAYLIST_EXPANDED);
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPl;
                    done.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                    broadcastManager.sendBroadcast(done);
                }
                // Runs after the expanded broadcast, moving the status on to SAVING and then SAVED
                // or ERROR_SAVING.
                if (thenSave)
                    savePlaylist(newPl, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist turns this into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist pl = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
			return;
		}
		// A no-op here, since onStartCommand already handled the cancel.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every other intent goes to the worker queue as usual.
        if ((intent == null) || !(ACTION_CANCEL.equals(intent.getAction()))) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Runs on the main thread while the worker may still be inside a load or expansion, which
        // is why these fields are volatile.
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        // onDestroy repeats the cancellation checks once the service stops.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

}
