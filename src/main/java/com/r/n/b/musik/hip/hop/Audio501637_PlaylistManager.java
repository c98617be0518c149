/*
 * Each queued intent runs on the service's worker thread. The handler records a status value in a
 * field and in a private preferences file, then sends a local broadcast with the outcome. A static
 * current playlist links the actions: a load replaces it, an expand builds a larger playlist from
 * it and replaces it, and a save writes it to a file. Expand and save therefore need an earlier
 * load or setPlaylist call. A cancel request acts at once from onStartCommand by raising a flag
 * and stopping the active loader or builder.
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

/**
 * Runs asynchronous operations for loading, expanding or saving a Playlist.
 * Results are sent as local broadcasts, and the state of the latest
 * operation is also kept in shared preferences, so components which
 * depend on the playlist state can query it later.
 */
public class Audio501637_PlaylistManager
	extends IntentService 
{
	/**
	 * Serves as the preferences file name and as the stem of every action and broadcast name;
	 * getActionPrefix returns this same string followed by a dot.
	 */
	final static private String IntentName = "com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager";

	final static public String PrefsName = IntentName;

	final static public String BroadcastPlaylistLoaded = IntentName + ".broadcast.PLAYLIST_LOADED";

	final static public String BroadcastPlaylistNotLoaded = IntentName + ".broadcast.PLAYLIST_NOT_LOADED";

	final static public String BroadcastPlaylistSaved = IntentName + ".broadcast.PLAYLIST_SAVED";

	final static public String BroadcastPlaylistExpanded = IntentName + ".broadcast.PLAYLIST_EXPANDED";

	final static public String BroadcastError = IntentName + ".broadcast.ERROR";

	final static public String ActionLoad = IntentName + ".action.LOAD";

	final static public String ActionSave = IntentName + ".action.SAVE";

	final static public String ActionExpand = IntentName + ".action.EXPAND";

	final static public String ActionCancel = IntentName + ".action.CANCEL";

	final static public String ExtraFileName = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	
	final static public String ExtraFilesResId = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";

	final static public String ExtraTitlesResId = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";

	final static public String ExtraDescriptionsResId = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	final static public String ExtraTrackTypesResId = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	final static public String ExtraPlaylistId = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";

	final static public String ExtraStatus = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	
	final static public String ExtraMaxAgeMilliseconds = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";

	final static public String ExtraSaveAfterExpanding = "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; load, expand and setPlaylist write it, and
	 * expand and save read it.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand runs on the main thread and cancels these while
	 * onHandleIntent is working on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value written to preferences; broadcastError reads it, so each caller sets
	 * the status before broadcasting an error.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	public Audio501637_PlaylistManager() {
		super(Audio501637_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets a 24-hour limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio501637_PlaylistManager.ActionLoad, null, context, Audio501637_PlaylistManager.class);
		intent.putExtra(Audio501637_PlaylistManager.ExtraFileName, fileName);
		intent.putExtra(Audio501637_PlaylistManager.ExtraMaxAgeMilliseconds, (long)0);
		return intent;
	}

	/**
	 * Returns null on every failure after setting NOT_FOUND, STALE or ERROR_LOADING; on
	 * cancellation it returns null without setting a status, and the caller records
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist playlist;
				// The time is taken before loading, so the age counts from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled()) return null;
				if (loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = (now - loader.timestamp);
				// Example: with a limit of 3,600,000 ms and a file stamped 7,200,000 ms before
				// now, the age of 7,200,000 is over the limit, so the result is STALE; a stamp in
				// the future gives a negative age and is stale too.
				if (maxAgeMilliseconds > 0) {
					if ((age < 0) || (age > maxAgeMilliseconds)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.read(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the new playlist before onHandleIntent stores it as
				// current and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Reads the preferences file that setStatus writes, so any component can check the latest
	 * operation even after the service has stopped; it gives UNKNOWN when no status has been
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or an empty name fails at once with ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader held in the shared field, and only a
	 * successful write sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, so a write in
			// progress is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent2 = new Intent();
					intent2.setAction(BroadcastPlaylistSaved);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(ExtraFileName, fileName);
					broadcastManager.sendBroadcast(intent2);
				}
				catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * commit is used rather than apply, so the value is written to disk before the caller's next
	 * step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so it reports whichever error the caller set just
	 * before; the file name and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BroadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraStatus, this.status.name());
		if (fileName != null) intent.putExtra(ExtraFileName, fileName);
		if (playlistId != null) intent.putExtra(ExtraPlaylistId, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio501637_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio501637_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio501637_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way; a pending or
		// running builder is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the actions via intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ActionLoad.equals(action)) {
				Playlist playlist;
				Intent intent2;
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(ExtraFileName);
				long maxAgeMilliseconds = 86400000;
				// Without the extra the limit is 86,400,000 ms, or 24 hours; createLoadIntent
				// passes 0 instead, which accepts the file whatever its age.
				maxAgeMilliseconds = intent.getLongExtra(ExtraMaxAgeMilliseconds, maxAgeMilliseconds);
				if ((fileName == null) || ("".equals(fileName))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				playlist = this.loadPlaylist(fileName, maxAgeMilliseconds);

				// Any of three signals counts as cancellation: the service flag, a cancelled
				// loader, or a cancelled builder held in the field. In that case the status
				// becomes CANCELLED_LOADING even if a playlist was read.
				if (cancelled 
						|| 
						((loader != null) && (loader.isCancelled()))
						||
						((expander != null) && (expander.isCancelled()))) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						intent2 = new Intent();
						intent2.setAction(BroadcastPlaylistLoaded);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist get the one just loaded.
						currentPlaylist = playlist;
						intent2.putExtra(ExtraFileName, fileName);
						intent2.putExtra(ExtraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else {
					intent2 = new Intent();
					intent2.setAction(BroadcastPlaylistNotLoaded);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(ExtraStatus, status.name());
					intent2.putExtra(ExtraFileName, fileName);
					broadcastManager.sendBroadcast(intent2);
				}
			}
			else if (ActionExpand.equals(action)) {
				Playlist baselinePlaylist;
				Playlist expandedPlaylist = null;
				String baseId;
				// Expansion builds a new playlist with the current one's id, name and details,
				// plus the tracks listed in four string-array resources given by id.
				this.setStatus(PlaylistStatus.EXPANDING);
				baselinePlaylist = Audio501637_PlaylistManager.getCurrentPlaylist();
				if (baselinePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				baseId = baselinePlaylist.id;
				int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
				int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
				String fileName = intent.getStringExtra(ExtraFileName);
				// A save follows only when the name is non-empty and the flag is true; a missing
				// flag means no save.
				boolean saveFile = (fileName != null) && (! "".equals(fileName)) && (intent.getBooleanExtra(ExtraSaveAfterExpanding, false));
				
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, baselinePlaylist.id);
					return;
				}
				else {
					if (baselinePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(baselinePlaylist.id, baselinePlaylist.name);
							if (expander != null) {
								String[] paths = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = baselinePlaylist.description;
								expander.author = baselinePlaylist.author;
								expander.genre = baselinePlaylist.genre;
								expander.imageUrl = baselinePlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(paths, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancelled builder takes precedence over a built playlist, so a cancel during
				// the build reports CANCELLED_EXPANDING and the shared playlist stays unchanged.
				if ((expander != null) && (expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, baseId);
				}
				else {
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, before currentPlaylist is switched to
						// it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BroadcastPlaylistExpanded);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent2.putExtra(ExtraPlaylistId, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// The save runs after the expanded broadcast and moves the status on to
						// SAVED or ERROR_SAVING, so EXPANDED is not the last stored status in that
						// case.
						if (saveFile) {
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, baseId);
					}
				}
			}
			else if (ActionSave.equals(action)) {
				Playlist playlist;
				// Saves whatever getCurrentPlaylist holds, which is null until a load, expand or
				// setPlaylist has run; savePlaylist turns that case into ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				playlist = Audio501637_PlaylistManager.getCurrentPlaylist();
				final String fileName = intent.getStringExtra(ExtraFileName);
				this.savePlaylist(playlist, fileName);
			}
			else if (ActionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect while earlier work
	 * is still running; the cancel intent still goes to super and is later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ActionCancel.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
