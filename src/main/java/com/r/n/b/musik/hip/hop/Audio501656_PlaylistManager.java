package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.r.n.b.musik.hip.hop.Playlist.PlaylistBuilder;
import com.r.n.b.musik.hip.hop.Playlist.PlaylistLoader;
import com.r.n.b.musik.hip.hop.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous {@link #loadPlaylist} and other 
 * playlist-related requests in a service on a separate handler thread.
 * 
 * <p>
 * 
 * Helper methods are available for commonly needed actions.
 */
public class Audio501656_PlaylistManager extends IntentService {
	
	/**
	 * Action for Intents to load a playlist from disk.
	 */
	public static final String ACTION_LOAD = 
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.action.LOAD";
	
	/**
	 * Action for Intents to expand a playlist iff it's located in {@link #currentPlaylist}.
	 */
	public static final String ACTION_EXPAND = 
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.action.EXPAND";
	
	/**
	 * Action for Intents to save the current playlist to a provided file.
	 */
	public static final String ACTION_SAVE = 
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.action.SAVE";
	
	/**
	 * Action for Intents to cancel any playlist-related requests.
	 */
	public static final String ACTION_CANCEL =
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.action.CANCEL";
	
	/**
	 * Action for broadcasts sent after a {@link #loadPlaylist} operation whose {@link Playlist} 
	 * was successfully loaded from disk.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Action for broadcasts sent after a {@link #loadPlaylist} operation whose {@link Playlist} 
	 * was not successfully loaded from disk.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Action for broadcasts sent after an expand operation.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action for broadcasts sent after a {@link #savePlaylist} operation.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action for broadcasts that signify that an error has occurred preventing other 
	 * operations of this service from succeeding.
	 */
	public static final String ACTION_BROADCAST_ERROR =
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra provided with {@link #ACTION_BROADCAST_ERROR} and 
	 * {@link #ACTION_BROADCAST_PLAYLIST_NOT_LOADED} Intents indicating the {@link PlaylistStatus} 
	 * that caused this broadcast.
	 */
	public static final String EXTRA_STATUS = 
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra provided with {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, and 
	 * {@link #ACTION_SAVE} Intents indicating a playlist's filename.
	 */
	public static final String EXTRA_FILENAME =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra provided with {@link #ACTION_EXPAND} Intents indicating a resource ID for a 
	 * string-array resource holding the files of the playlist's tracks.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra provided with {@link #ACTION_EXPAND} Intents indicating a resource ID for a 
	 * string-array resource holding the titles of the playlist's tracks.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra provided with {@link #ACTION_EXPAND} Intents indicating a resource ID for a 
	 * string-array resource holding the descriptions of the playlist's tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra provided with {@link #ACTION_EXPAND} Intents indicating a resource ID for a 
	 * string-array resource holding the track types of the playlist's tracks.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra provided with {@link #ACTION_EXPAND} Intents indicating whether the resulting 
	 * expanded {@link Playlist} should be saved to disk.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra provided with {@link #ACTION_LOAD} Intents indicating the maximum age, in milliseconds,
	 * to allow a loaded playlist file to have.  Files older than the provided time will not be 
	 * loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECONDS =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra provided with {@link #ACTION_BROADCAST_PLAYLIST_LOADED},
	 * {@link #ACTION_BROADCAST_PLAYLIST_EXPANDED}, and {@link #ACTION_BROADCAST_ERROR} Intents 
	 * indicating the {@link Playlist#id} of the playlist concerned.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.r.n.b.musik.hip.hop.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Preferences file holding the last status, so the static helpers can read it without a
	 * running service instance.
	 */
	private static final String STATUS_PREFS_NAME =
		"com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * One day: 1000 ms * 60 * 60 * 24 = 86,400,000 ms. Used only when a load Intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static so the playlist outlives a single service instance, since an IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent, while the
	 * main thread reads them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistBuilder builder = null;
	/**
	 * Nothing here resets this flag, so once a cancel arrives, later loads and expands in the same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.IntentService#IntentService(String)
	 */
	public Audio501656_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super(Audio501656_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Configure an {@link Intent} for launching this service so that it will attempt to 
	 * {@link #loadPlaylist} from the given file.
	 * 
	 * @param context The context to use for referencing the {@link android.app.Service}.
	 * @param filename The filename to use for {@link #loadPlaylist}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio501656_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist, so these Intents accept a file of
		// any age instead of the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/**
	 * Reads the last status stored in the shared preferences.
	 * 
	 * @param context The context whose shared preferences are read.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_NAME, 0);
		if ((settings != null) && settings.contains(STATUS_PREF_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
				settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Sets the {@link #currentPlaylist}.
	 * 
	 * @param playlist The playlist to use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These read the persisted status, which only setStatus changes, so a service stopped
	 * mid-operation leaves the in-progress value stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Gets the {@link #currentPlaylist}.
	 *
	 * @return the {@link #currentPlaylist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Packages up and sends broadcasts indicating statuses of playlist attempts.
	 * 
	 * @param filename The filename that could not be accessed by a playlist operation.
	 * @param playlistId The ID of a playlist that could not be accessed by a playlist operation.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever setStatus last stored, so callers set the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the service's context is only usable from onCreate onward.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipped while saving, so a write already under way is not marked cancelled on destroy.
		if ((status != PlaylistStatus.SAVING) && 
				(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so getStatus reports LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without the extra this falls back to one day; createLoadIntent always sends 0,
				// which allows any age.
				long maxAge = 
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				
				Playlist playlistCandidate = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlistCandidate = loadPlaylist(filename, maxAge);
					
					// Checked before the result, so a cancel that lands after a successful read
					// still drops the playlist and reports CANCELLED_LOADING.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) || 
							((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistCandidate != null) {
						if (playlistCandidate != null) {
							Intent onIntent = new Intent();
							onIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							onIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced only by a successful load that was not
							// cancelled.
							currentPlaylist = playlistCandidate;
							onIntent.putExtra(EXTRA_FILENAME, filename);
							onIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCandidate.id);
							
							broadcastManager.sendBroadcast(onIntent);
						}
					} else {
						Intent onIntent = new Intent();
						onIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						onIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This is the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						onIntent.putExtra(EXTRA_STATUS, status.name());
						onIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(onIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expand on one playlist even if setCurrentPlaylist
				// runs meanwhile.
				Playlist expandingPlaylist = currentPlaylist;
				Playlist playlistCandidate = null;
				if (expandingPlaylist != null) {
					String playlistId = expandingPlaylist.id;
					Resources res = null;
					
					// Each ID must name a string-array resource; a missing extra gives 0, for
					// which getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty name turns saving off.
					boolean saveAfterExpanding = 
						(((filename == null) || "".equals(filename)) ? false : intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else {
						if (expandingPlaylist != null) {
							res = getResources();
							if (res != null) {
								builder = 
									new PlaylistBuilder(
										expandingPlaylist.id, expandingPlaylist.name);
								
								if (builder != null) {
									String[] fileArray = res.getStringArray(filesResId);
									String[] titleArray = res.getStringArray(titlesResId);
									String[] descriptionArray = 
										res.getStringArray(descriptionsResId);
									String[] trackTypeArray = 
										res.getStringArray(trackTypesResId);
									builder.description = expandingPlaylist.description;
									builder.category = expandingPlaylist.category;
									builder.imageUrl = expandingPlaylist.imageUrl;
									builder.author = expandingPlaylist.author;
									playlistCandidate = 
										builder.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
								}
							}
						}
					}
					
					// A cancelled builder takes precedence over a built candidate.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistCandidate != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, playlistCandidate.
						AudioService.onPlaylistExpanded(playlistCandidate);
						
						if (playlistCandidate != null) {
							Intent onIntent = new Intent();
							onIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							onIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before any save so that a later ACTION_SAVE writes the
							// expanded playlist.
							currentPlaylist = playlistCandidate;
							onIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCandidate.id);
							
							broadcastManager.sendBroadcast(onIntent);
						}
						
						// Runs after the EXPANDED broadcast; its own SAVING and SAVED or
						// ERROR_SAVING statuses then replace EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlistCandidate, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means nothing to expand, so the error carries no ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread right away, while
		// onHandleIntent would see it only after the running request finishes.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if (builder != null) {
				builder.cancel();
			}
			
			stopSelf();
		}
		
		// The super call still queues the intent, which onHandleIntent then treats as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, newStatus.name());
				// commit writes synchronously, so the status is on disk before the next step;
				// blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Tells the {@link #loader} to read the given playlist file and returns the parsed 
	 * {@link Playlist} if the file is not older than the allowed age.
	 * 
	 * @param filename The filename to load.
	 * @param maxAge The maximum age allowed for the {@link Playlist} to be worth loading, in 
	 * milliseconds.  Values of 0 or less allow any age.
	 * @return A {@link Playlist} parsed from a playlist file, if the file could be loaded.  
	 * Returns {@code null} otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the read's own duration does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					
					// A negative age, from a timestamp later than now, is rejected unless maxAge
					// <= 0. For example, with maxAge 86,400,000 a file 90,000,000 ms old is STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// SAVED and its broadcast follow only when writeFile returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					
					Intent onIntent = new Intent();
					onIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					onIntent.addCategory(Intent.CATEGORY_DEFAULT);
					onIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(onIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The prefix shared by the actions of {@link Audio501656_PlaylistManager}.
	 * 
	 * @return The action prefix of {@link Audio501656_PlaylistManager}.
	 */
	public static String getActionPrefix() {
		// Must match the prefix of the ACTION_* constants; the EXTRA_* keys use a different
		// prefix.
		return "com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.";
	}
}
