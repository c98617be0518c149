/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names share one prefix. Each step
 * records a PlaylistStatus both in the status field and in a private preference, so other
 * components can poll readStatus and its isLoading/isExpanding/isSaving helpers. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read. Cancel requests are caught in onStartCommand on the main thread and act on the loader and
 * expander the worker thread is using.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501630_PlaylistManager extends IntentService
{
	/**
	 * Set by a cancel request on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; it is only ever set to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save, so onDestroy and cancel requests can mark
	 * it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Latest status from setStatus; broadcastError and the not-loaded broadcast copy its name into
	 * the outgoing intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance: set after a successful load or expand, and read
	 * by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	// IntentService actions
	private static final String
	PACKAGE_PFX				= com.r.n.b.musik.hip.hop.Audio501630_PlaylistManager.getPackagePrefix(),
	ACTION_LOAD_PLAYLIST 	= PACKAGE_PFX + "action.LOAD",
	ACTION_EXPAND_PLAYLIST 	= PACKAGE_PFX + "action.EXPAND",
	ACTION_SAVE_PLAYLIST 	= PACKAGE_PFX + "action.SAVE",
	ACTION_CANCEL 			= PACKAGE_PFX + "action.CANCEL"
	;
	
	// Broadcasts
	private static final String
	BROADCAST_PLAYLIST_LOADED			= PACKAGE_PFX + "broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED		= PACKAGE_PFX + "broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED			= PACKAGE_PFX + "broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED			= PACKAGE_PFX + "broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR						= PACKAGE_PFX + "broadcast.ERROR"
;
	
	// Intent extras
	private static final String
	EXTRA_FILES_RES_ID				= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID				= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPS_RES_ID			= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_PLAYLIST_ID				= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS					= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS",
	EXTRA_FILENAME					= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
	EXTRA_MAX_AGE_MILLISECS			= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING		= "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
	;
	
	/**
	 * The preference file name is the prefix minus its trailing '.' character.
	 */
	private static final String STATUS_PREFS_NAME = PACKAGE_PFX.substring(0, PACKAGE_PFX.length() - 1);
	private static final String STATUS_PREF_NAME = "STATUS";
	/**
	 * 86,400,000 ms, the max age used when a load intent has no max-age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	
	public static String getPackagePrefix() { return "com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager."; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * Reads the status last committed by setStatus, so any Context can poll it; returns UNKNOWN
	 * when the preference was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving too, matching the save an expand request can run once the
	 * playlist is built.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so a saved file is
	 * accepted however old; the action equals ACTION_LOAD_PLAYLIST.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent result
		= new Intent(
			com.r.n.b.musik.hip.hop.Audio501630_PlaylistManager.PACKAGE_PFX + "action.LOAD", null,
			context, Audio501630_PlaylistManager.class
		);
		result.putExtra(
			EXTRA_FILENAME,
			filename
		);
		result.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			(long)0
		);
		return result;
	}
	
	public Audio501630_PlaylistManager()
	{
		super("Audio501630_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled because every broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// don't pre-empt a file write
		if (status != PlaylistStatus.SAVING)
		{
			// Outside a save, a loader that is still pending or running is marked cancelled.
			if (loader != null && ((loader.isRunning() || loader.isPending())))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expander still building is cancelled whatever the status.
		if (expander != null && ((expander.isRunning() || expander.isPending())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request rather than waiting behind it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The cancel intent is still passed to super and queued; onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; buildLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					if (result != null)
					{
						if (result != null)
						{
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(
								Audio501630_PlaylistManager.BROADCAST_PLAYLIST_LOADED
							);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = result;
							broadCastIntent.putExtra(EXTRA_FILENAME, filename);
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadCastIntent);
						}
					}
					else
					{
						// No cancel and no result: the status extra carries what loadPlaylist set,
						// such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell these
						// apart.
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(
							Audio501630_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
						);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadCastIntent.putExtra(EXTRA_STATUS, status.name());
						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadCastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by the last load or expand; with none it
				// reports ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					final Resources resources = getResources();
					// Each resource id must name a string array; the default 0 is not a valid id,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int shortDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when a non-empty filename is given and the flag is true.
					final boolean saveAfter
					= (filename != null && !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist result = null;
					// A cancel that arrived before building ends the request here, without
					// creating an expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null && resources != null)
						{
							// Kept in the field so onDestroy and cancel requests can reach it
							// while addTracks runs.
							expander
							= new Playlist
								.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] files
								= resources.getStringArray(filesResId);
								final String[] titles
								= resources.getStringArray(titlesResId);
								final String[] shortDescriptions
								= resources.getStringArray(shortDescriptionsResId);
								final String[] trackTypes
								= resources.getStringArray(trackTypesResId);
								// Folder, name, source and order are copied so the expanded
								// playlist keeps them.
								expander.folder = playlist.folder;
								expander.path = playlist.name;
								expander.source = playlist.source;
								expander.order = playlist.order;
								result
								= expander
									.addTracks(
										files, titles, 
										shortDescriptions, trackTypes
									)
									.build();
							}
						}
					}
					// A cancel during the build wins over any result the build returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(
								Audio501630_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED
							);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadCastIntent);
						}
						if (saveAfter)
						{
							// Runs in the same worker call, so the status goes EXPANDED, SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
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
			else
			if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough; each early exit leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before loading, so the load's own duration does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				final long age = (now - loader.timestamp);
				// With the one-day default, a file stamped 30 hours earlier gives age 108,000,000
				// > 86,400,000 and is STALE; a timestamp later than now gives a negative age and
				// is STALE too; maxAge 0 skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, apart from other I/O errors.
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
	
	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadCastIntent = new Intent();
					broadCastIntent.setAction(
						Audio501630_PlaylistManager.BROADCAST_PLAYLIST_SAVED
					);
					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadCastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadCastIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Field and preference are written together; commit writes synchronously, so readStatus
	 * elsewhere sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(STATUS_PREF_NAME, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the reason, so callers set it first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(
			Audio501630_PlaylistManager.BROADCAST_ERROR
		);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadCastIntent.putExtra(EXTRA_FILENAME, filename); 
		}
		if (playlistId != null)
		{
			broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		broadcastManager.sendBroadcast(broadCastIntent);
	}
}
