/*
 * Runs playlist load, expand and save jobs, chosen by the intent action, on the one worker thread
 * of an IntentService, and reports each outcome as a local broadcast carrying a filename, playlist
 * id or status name. Each job records a PlaylistStatus both in the status field and, through
 * setStatus, in private SharedPreferences, so readStatus and the isLoading, isExpanding and
 * isSaving checks can read it from any ContextWrapper. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which Expand and Save read, so either of those needs a successful
 * Load or a setCurrentPlaylist call first. A Cancel intent is acted on in onStartCommand, which
 * sets the cancelled flag and cancels the loader and builder whose state the worker thread checks.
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

public class Audio501662_PlaylistManager extends IntentService
{
	public static String getActionPrefix()
	{
		return "com.r.n.b.musik.hip.hop.Audio501662.PlaylistManager.";
	}

	/**
	 * SharedPreferences file holding the last status under the key "STATUS"; setStatus writes it
	 * and readStatus reads it.
	 */
	private static final String PrefsName = "com.r.n.b.musik.hip.hop.Audio501662.PlaylistManager";

	private static final String ExtraPrefix = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.";

	public static final String ActionPrefix = 
			"com.r.n.b.musik.hip.hop.Audio501662.PlaylistManager.action.";

	public static final String BroadcastPrefix = 
			"com.r.n.b.musik.hip.hop.Audio501662.PlaylistManager.broadcast.";

	public static final String Action_Load = ActionPrefix + "LOAD";
	public static final String Action_Save = ActionPrefix + "SAVE";
	public static final String Action_Expand = ActionPrefix + "EXPAND";
	public static final String Action_Cancel = ActionPrefix + "CANCEL";

	public static final String BroadcastAction_PlaylistLoaded = BroadcastPrefix + "PLAYLIST_LOADED";
	public static final String BroadcastAction_PlaylistExpanded = BroadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String BroadcastAction_PlaylistNotLoaded = BroadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String BroadcastAction_Error = BroadcastPrefix + "ERROR";
	public static final String BroadcastAction_PlaylistSaved = BroadcastPrefix + "PLAYLIST_SAVED";

	public static final String Extra_Filename = ExtraPrefix + "FILENAME";
	public static final String Extra_PlaylistId = ExtraPrefix + "PLAYLIST_ID";
	public static final String Extra_Status = ExtraPrefix + "STATUS";
	public static final String Extra_FilesResId = ExtraPrefix + "FILES_RES_ID";
	public static final String Extra_TitlesResId = ExtraPrefix + "TITLES_RES_ID";
	public static final String Extra_DescriptionsResId = ExtraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String Extra_TrackTypesResId = ExtraPrefix + "TRACK_TYPES_RES_ID";
	public static final String Extra_MaxAgeMillisecs = ExtraPrefix + "MAX_AGE_MILLISECS";
	public static final String Extra_SaveAfterExpanding = ExtraPrefix + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so it outlives one service instance: an IntentService stops itself once its queue is
	 * empty, and a later Expand or Save runs in a new instance that still needs this playlist.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the worker thread and, on Cancel, used from the main thread in onStartCommand,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio501662_PlaylistManager()
	{
		// The name given to IntentService labels its worker thread; the UNKNOWN status lives only
		// in memory until the first setStatus call persists one.
		super("Audio501662_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Intents built here carry a max age of 0 and so skip the staleness check; a Load intent
	 * without that extra gets the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(Action_Load, null, context, Audio501662_PlaylistManager.class);
		intent.putExtra(Extra_Filename, filename);
		intent.putExtra(Extra_MaxAgeMillisecs, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the loader fails, is cancelled or finds the file stale, or when an
	 * exception is caught; a cancel alone leaves the status as it was, for onHandleIntent to set
	 * CANCELLED_LOADING. FileNotFoundException is caught ahead of IOException, so a missing file
	 * reports NOT_FOUND rather than ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())
				{
					if (this.playlistLoader.isFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
				// accepted under the default 86,400,000 but STALE under a max age of 50,000; a
				// timestamp after the start gives a negative age, also STALE whenever a max age is
				// set.
				long age = startTime - this.playlistLoader.timestamp;
				
				// A max age of zero or less accepts a playlist of any age
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is read only once the age check passes, and AudioService hears of
				// it before onHandleIntent stores it in currentPlaylist and broadcasts.
				playlist = this.playlistLoader.read(this);
				this.setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant, so renaming a constant affects values already
	 * persisted.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
		{
			String statusId = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusId);
		}
		
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything; success gives SAVED and a PLAYLIST_SAVED broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null)
		{
			return;
		}

		try
		{
			this.playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(BroadcastAction_PlaylistSaved);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(Extra_Filename, filename);
			this.localBroadcastManager.sendBroadcast(intentBroadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sharedPreferences = 
				this.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private volatile PlaylistStatus status;
	
	/**
	 * Sends the current status name, so setStatus must be called first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BroadcastAction_Error);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(Extra_Status, this.status.name());

		if (filename != null)
		{
			intentBroadcast.putExtra(Extra_Filename, filename);
		}

		if (playlistId != null)
		{
			intentBroadcast.putExtra(Extra_PlaylistId, playlistId);
		}

		this.localBroadcastManager.sendBroadcast(intentBroadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio501662_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here and as saving in isSaving, so both checks are true
		// while an expand runs.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// CANCELLED so the isCancelled checks after load treat it as cancelled, while the builder
		// is cancelled whatever the status.
		if (this.status == PlaylistStatus.SAVING)
		{
			// Must complete save!
		}
		else if (this.playlistLoader != null)
		{
			if ((this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.playlistExpander != null)
		{
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
			{
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Action_Load.equals(action))
			{
				Playlist playlist;
				
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Extra_Filename);
				// The default of 86,400,000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(
						Extra_MaxAgeMillisecs, 86400000L);
				
				if ((filename == null) || ("".equals(filename)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					
					return;
				}

				playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				// Checked before any success broadcast, so a cancelled job reports
				// CANCELLED_LOADING even when loadPlaylist returned a playlist; the expander is
				// checked too because Cancel cancels both.
				if (this.cancelled ||
						((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
						((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BroadcastAction_PlaylistLoaded);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getCurrentPlaylist sees the
						// new playlist.
						currentPlaylist = playlist;
						intentBroadcast.putExtra(Extra_Filename, filename);
						intentBroadcast.putExtra(Extra_PlaylistId, playlist.id);
						this.localBroadcastManager.sendBroadcast(intentBroadcast);
					}
				}
				else
				{
					// The status extra tells receivers whether the playlist was STALE, NOT_FOUND
					// or failed with ERROR_LOADING.
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BroadcastAction_PlaylistNotLoaded);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(Extra_Status, this.status.name());
					intentBroadcast.putExtra(Extra_Filename, filename);
					this.localBroadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			else if (Action_Expand.equals(action))
			{
				// The new playlist keeps the current one's id, name, author, genre, album and
				// image URL and takes tracks from four string-array resources; with no current
				// playlist the job fails with ERROR_EXPANDING and an error broadcast holding
				// neither filename nor id.
				this.setStatus(PlaylistStatus.EXPANDING);

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				int saveAfterExpanding;
				Playlist playlist;

				Playlist currentPlaylist = getCurrentPlaylist();				
				if (currentPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					
					return;
				}

				String playlistId = currentPlaylist.id;

				// All four ids must name string-array resources; the zero default names none, and
				// getStringArray throws Resources.NotFoundException for an unknown id.
				filesResId = intent.getIntExtra(Extra_FilesResId, 0);
				titlesResId = intent.getIntExtra(Extra_TitlesResId, 0);
				descriptionsResId = intent.getIntExtra(Extra_DescriptionsResId, 0);
				trackTypesResId = intent.getIntExtra(Extra_TrackTypesResId, 0);
				
				String filename = intent.getStringExtra(Extra_Filename);
				
				// Only an explicit true flag with a non-empty filename gives 1.
				saveAfterExpanding = 
						((filename == null) || ("".equals(filename))
								|| (!intent.getBooleanExtra(Extra_SaveAfterExpanding, false))) ? 0 : 1;
				
				if (this.cancelled)
				{
					playlist = null;
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					
					return;
				}
				else if (currentPlaylist == null)
				{
					playlist = null;
				}
				else
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						this.playlistExpander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.name);
						if (this.playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							this.playlistExpander.author = currentPlaylist.author;
							this.playlistExpander.genre = currentPlaylist.genre;
							this.playlistExpander.album = currentPlaylist.album;
							this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
							
							playlist = this.playlistExpander.
									addTracks(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}

				// Checked after building, so a Cancel that lands during addTracks or build
				// discards any playlist already produced.
				if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					
					return;
				}
				
				if (playlist != null)
				{
					// Order: EXPANDED status, AudioService notified, currentPlaylist replaced and
					// PLAYLIST_EXPANDED broadcast, then the optional save, whose broadcast
					// therefore follows.
					this.setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BroadcastAction_PlaylistExpanded);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio501662_PlaylistManager.currentPlaylist = playlist;
						intentBroadcast.putExtra(Extra_PlaylistId, playlist.id);
						this.localBroadcastManager.sendBroadcast(intentBroadcast);
					}
	
					if (saveAfterExpanding != 0)
					{
						this.savePlaylist(playlist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (Action_Save.equals(action))
			{
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when there is no
				// current playlist or no filename.
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(Extra_Filename);
				Playlist playlist = getCurrentPlaylist();
				this.savePlaylist(playlist, filename);
			}
			else if (Action_Cancel.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so volatile.
	 */
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = (intent == null) ? null : intent.getAction();
		// Handled here on the main thread because onHandleIntent takes queued intents one at a
		// time, and a Cancel waiting there would run only after the job it should stop; stopSelf
		// then leads to onDestroy.
		if (Action_Cancel.equals(action))
		{
			this.cancelled = true;
			
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			
			this.stopSelf();
		}
		
		// The Cancel intent still goes on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
