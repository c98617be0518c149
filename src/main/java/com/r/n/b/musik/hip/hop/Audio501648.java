/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService and offline caching through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by the Audio501648_PlaylistManager service, which reports
 * back through local broadcasts that PlaylistManagerReceiver handles. onCreate builds the views
 * and the playlist, onStart binds the audio service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them. Ringtone, notification and alarm requests keep the
 * chosen request code and track index in fields while the settings screen, rationale dialog and
 * permission callback run. The track info dialog is filled by background metadata tasks whose
 * results are posted back through the handler.
 */
package com.r.n.b.musik.hip.hop;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** Activity for displaying and playing a list of audio tracks. */
public class Audio501648 extends AndromoActivity 
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
	{
	//*********************************************************************************************
	//***** Fields *********************************************************************************
	
	private static final String PLAYLIST_FILENAME = "Audio501648_playlist.json";
	
	/**
	 * Dialog ids for the managed-dialog API. The progress dialog (3) is shown first, and
	 * onPrepareDialog starts the lookup that later removes it and shows the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Passed to startActivityForResult when opening the system write-settings screen;
	 * onActivityResult matches on it to resume the ringtone flow.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;
	
	/**
	 * Used both as permission request codes and as the choice of which sound to set;
	 * onRequestPermissionsResult and requestStoragePermissionAndSetRingtone map each one to the
	 * matching EXTRA_RINGTONE_TYPE value.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	
	/**
	 * Sent to SetRingtoneService as the RINGTONE_TYPE extra; getRingtoneTypeName throws
	 * IllegalArgumentException for any other value.
	 */
	private static final int EXTRA_RINGTONE_TYPE_RINGTONE = 1;
	private static final int EXTRA_RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int EXTRA_RINGTONE_TYPE_ALARM = 4;
	
	private static boolean enabled = true;
	/**
	 * One checker for all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle. It is saved in the instance state, and several paths
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * cleared.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Non-null only while registered; onStart creates and registers it once, and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set while the cache service connection is up; cleared in onServiceDisconnected.
	 */
	private boolean cacheBound;
	
	// Service used to cache tracks so they can be played back while offline.
	private AudioCacheService audioCacheService;
	/**
	 * Same lifecycle as audioReceiver: registered in onStart when null, unregistered and nulled in
	 * onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * All three receivers are registered through this manager, so only broadcasts sent within this
	 * process reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Task that checks each item in the playlist to make sure its cache status is correct
	private PlaylistCacheTask metadataTask;
	
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold the contents of the info dialog and are written to the saved
	 * state, so the dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Additional state that needs to be saved:
	AudioItem pendingItem;		// selected item to get info for; stored as field so it can be saved
	/**
	 * The metadata task now running; it is cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared when its result arrives.
	 */
	MetadataTask currentTask;
	/**
	 * URI of the last live stream whose info came back empty; isNewBadHtml compares against it so
	 * the same stream is not queried again. The volatile modifier makes a write from one thread
	 * visible to reads on another.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays call for the playlist manager; it decides whether the refresh
	 * action exists, whether onStop saves, and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the audio service are available;
	 * refreshPlaylistAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	
	// If true, we're keeping this object in memory between runs of the app.
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Non-null only when the refresh item was kept in the menu; startRefreshAnimation and
	 * stopRefreshAnimation act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the menu item existed;
	 * onCreateOptionsMenu starts it when the item appears.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
	 * set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Can be replaced by the audio service's own instance in onServiceConnected or by the
	 * manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private TrackInfoLoader cacheObserver;
	
	/**
	 * Views found lazily by findViewById and cached; onStop nulls seekBar and trackTitleView so
	 * they are looked up again, and progressUpdater stops once seekBar is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once through AppLabels.
	 */
	int appTitleId = -1;
	
	/**
	 * -1 means no ringtone request is pending. While one is pending these hold the request code
	 * and the track position across the settings screen, the rationale dialog and the permission
	 * callback.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Both tints are recomputed by applyToolbarColors; defaultTint colours the transport buttons
	 * and time texts, and activeTint colours the shuffle and repeat indicators.
	 */
	private int defaultTint = -536870913;
	private int activeTint = -536870913;
	
	// Service
	private boolean serviceBound = false;
	/**
	 * True from bindService until the connection callback or onStop; it keeps onStart from binding
	 * a second time, and onStop unbinds in either state.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Switches for the context menu entries; onCreateItemContextMenu adds an entry only when its
	 * switch is on, and onContextItemSelected checks them again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	// If true, the share item is shown as an action instead of in the overflow menu.
	private boolean shareAsAction = true;
	
	/**
	 * Flipped on each blink tick to alternate the elapsed-time view between shown and hidden.
	 */
	private boolean timeBlinkOn = false;
	
	/**
	 * Created with the thread's looper when the activity object is built, so posted runnables run
	 * on the main thread; the dialog code posts through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track requested through the AutoPlayTrack intent extra, or -1 for none; it is reset to -1
	 * once it has been acted on.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connect the service reference is stored, the UI is refreshed, and the playlist shown here
	 * is reconciled with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; audioService can still end up null
			// here, which is why every use below is guarded.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlist reconciliation, so the seek bar and buttons reflect the
			// service's current playlist first.
			updatePlaybackUi();
			
			// While paused on this playlist, blink the elapsed time.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
				startTimeBlinking();
			
			// Hand the playlist shown here to the audio service, or adopt the service's one if
			// it is the same playlist.
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty playlist that is the same as this one,
				// this activity adopts the service's instance so both share one current index and
				// state. If the service's list is null or empty, this activity's list is handed
				// over instead; a non-empty list for a different playlist is left in place.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
						}
					}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					}
				
				// A requested track starts only if the service is stopped, or paused on a
				// different playlist, so a track already playing or paused on this playlist is not
				// interrupted. The request is consumed either way.
				if (autoPlayTrack >= 0) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
					}
				}
			
			// Redrawn last, so the indicators show the modes of whichever playlist instance was
			// kept.
			updateModeIndicators();
			}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value, which is why
			// isPlayingThisPlaylist also compares playlists.
			serviceBound = false;
			}
		};
		
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder pattern as the audio connection; cacheBound marks the live connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			// Selects the shared cache store and then loads this activity's own cache file into it
			// when it is not already present.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio501648_cache.dat");
			}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The observer is tied to the old connection, so it is dropped with it.
			cacheObserver = null;
			}
		};
	
	/**
	 * Each tick flips the time view. timeBlinkOn starts false, so the first tick hides the time
	 * (INVISIBLE) and sets the flag true, and the second tick shows it again.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
		// Turns the elapsed time field on and off while paused.
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
					}
				}
			});
	
	/**
	 * Moves the seek bar and elapsed time to the service's position, then reposts itself every
	 * 1000 ms only while the service is playing, so the loop ends on its own when playback pauses
	 * or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) 
				return;
	
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has no position to report, so the text falls
				// back to 0:00.
				if (position != -1) {
					String timeText = TimeFormat.format(position);
					seekBar.setProgress(position); 
					setCurrentTimeText(timeText);
					}
				else {
					seekBar.setProgress(position); 
					setCurrentTimeText("0:00");
					}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		};
	
	//*********************************************************************************************
	//***** Create *********************************************************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before anything else because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.r.n.b.musik.hip.hop.R.string.Audio501648_activity_title);
		
		// ViewStub for audio controls
		ViewStub stub = (ViewStub) findViewById(com.r.n.b.musik.hip.hop.R.id.music_controls);
		// Inflates the controls layout in place of the stub. With the inflated id set to NO_ID the
		// inflated root keeps the id from its own layout; if inflation yields nothing the stub is
		// hidden.
		if (stub != null) { 
			stub.setLayoutResource(com.r.n.b.musik.hip.hop.R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
			}
		
		// The play and pause buttons are cached fields so updatePlayPauseButtons can toggle them;
		// the other buttons only need their click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.next);
		if (nextButton != null) 
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_shuffle);
		if (shuffleButton != null) 
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_repeat);
		if (repeatButton != null) 
			repeatButton.setOnClickListener(this);
		
		// Set up list of files
		recyclerView = (RecyclerView) findViewById(com.r.n.b.musik.hip.hop.R.id.recycler);
		// Rows do not change the list's size, which lets the RecyclerView skip full relayouts when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
				
		// Get the id of the app's title
		if (appTitleId == -1)
			appTitleId = AppLabels.getLabelId(this);
		
		// True when the saved state had the info dialog open or a lookup pending; in that case the
		// playlist is reloaded with a maximum age of 0 instead of 86400000 ms (24 hours).
		boolean haveTrackInfo;
		if (null != savedInstanceState) {
			
			haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haveTrackInfo;
			
			// Key strings must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				haveTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); 
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restore status text and animation state
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before any service state is known, so the title survives
			// rotation.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			haveTrackInfo = false;
		
		// Process any arguments that were provided
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so recreating the activity after rotation does
		// not trigger the auto-play a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}
		
		autoPlayPending = false;		
		
		// When the manager is not busy, this activity decides how to get the playlist; when it is
		// busy, it waits for the manager's broadcast.
		if (!Audio501648_PlaylistManager.isLoading(this)) {
			
			// First we need to know if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, com.r.n.b.musik.hip.hop.R.array.Audio501648_track_types, com.r.n.b.musik.hip.hop.R.array.Audio501648_track_files);
			
			// An expandable playlist is loaded by the playlist manager service; otherwise it is
			// built straight from the resources.
			if (playlistExpandable) {
				// Expandable lists keep the refresh action and ask the manager to load the saved
				// file; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				refreshNeeded = true;
				loadPlaylistIfStale(!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
				}
			else {
				// A non-expandable list is built straight from the four resource arrays, with the
				// shuffle and repeat modes read back from preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio501648/playlist_939981_647135_501648";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
					this, 
					com.r.n.b.musik.hip.hop.R.array.Audio501648_track_files,
					com.r.n.b.musik.hip.hop.R.array.Audio501648_track_titles,
					com.r.n.b.musik.hip.hop.R.array.Audio501648_track_descriptions,
					com.r.n.b.musik.hip.hop.R.array.Audio501648_track_types
					);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				// In a new instance audioService has not been set yet, so the auto-play branch
				// inside is skipped and left to onServiceConnected.
				refreshPlaylistAdapter();
				}
			}
		else {
			
			// Service is busy with the playlist; make sure UI reflects this.
			if (null == savedInstanceState) {
				// On a fresh start while the manager is busy, the expandable flag is recomputed;
				// after recreation it came from the bundle instead.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, com.r.n.b.musik.hip.hop.R.array.Audio501648_track_types, com.r.n.b.musik.hip.hop.R.array.Audio501648_track_files);
				}
			// The animation starts now if the menu item exists; otherwise progressPending makes
			// onCreateOptionsMenu start it.
			if (Audio501648_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
			}
		
		// Uses music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.r.n.b.musik.hip.hop.R.id.contentAdLayout));
		
		// The rotation is stored once here; nothing below reacts to later rotations.
		final Display display = ((WindowManager) getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 tells applyToolbarColors to take the tint from the toolbar theme rather than from a
		// palette colour.
		applyToolbarColors(-1);
		}
	
	//*********************************************************************************************
	//***** Activity Overrides *********************************************************************
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.r.n.b.musik.hip.hop.R.string.Audio501648_activity_title);
		}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
		}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
		}

	@Override
	protected boolean isDetailActivity() {
		return false;
		}

	@Override
	protected void setContentView() {
		setContentView(com.r.n.b.musik.hip.hop.R.layout.audio_main);
		}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
		}	
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" style argument.
		return parentChecker.isReachable(this, "material");
		}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.r.n.b.musik.hip.hop.R.array.activity_000_classes);		
		}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.r.n.b.musik.hip.hop.R.id.contentAdLayout));
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen. If permission is now granted and a request is
		// still pending, the storage step runs next; otherwise the pending request is dropped.
		switch (requestCode) {
			case SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
						requestStoragePermissionAndSetRingtone(permissionRequestCode, permissionTrackIndex);
					}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					}
				break;
				}
			}
		// Super is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	protected void onDestroy() {
		// Cancelling the metadata task keeps its callback from posting dialog changes to a
		// destroyed activity.
		if (currentTask != null) { 
			currentTask.cancel(true);
			currentTask = null;
			}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
		}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		  	case REQUEST_RINGTONE_PERMISSION: {
		   		// If the request is denied, the result array is empty
		   		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		   			setRingtone(permissionTrackIndex, EXTRA_RINGTONE_TYPE_RINGTONE);
		   		break;
			  	}

			case REQUEST_NOTIFICATION_PERMISSION: {
		   		// If the request is denied, the result array is empty
		   		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		   			setRingtone(permissionTrackIndex, EXTRA_RINGTONE_TYPE_NOTIFICATION);
		   		break;
		  		}

			case REQUEST_ALARM_PERMISSION: {
		   		// If the request is denied, the result array is empty
		   		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		   			setRingtone(permissionTrackIndex, EXTRA_RINGTONE_TYPE_ALARM);
		   		break;
		  		}

		  	default:
		  		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		  		break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
		}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		}
	
	@Override
	protected void onPause() {		
		super.onPause();
		// Saves the scroll position, player state and current track while the activity is still
		// fully available.
		savePlaylistState();
		retainingInstance = false;
		}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the live dialog view knows the current scroll offset, so it is read just before
		// saving and only while the dialog is showing.
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		
		outState.putString("TrackInfoTitle", trackInfoTitle); 
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		}
	
	@Override
	protected void onResume() {
		super.onResume();
		}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist needs this. An EXPANDED status triggers a fresh expansion;
		// SAVED reloads the file if it is older than 86400000 ms (24 hours).
		if (playlistExpandable) {
			AdManager.refresh();
		
			PlaylistStatus status = Audio501648_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(86400000L);
			}
		}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Re-read on every start so a changed preference takes effect when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The START action binds the service and lets BIND_AUTO_CREATE create it when needed;
		// player type 0 is passed through unchanged.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
				"com.r.n.b.musik.hip.hop.audio.action.START", 
				null, this, AudioService.class);
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		
		// Each receiver is registered only when null. onStop unregisters and nulls all three, so a
		// stop–start cycle registers each exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
			}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
		
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		
		// With audioService null the controls go to their idle state; onServiceConnected refreshes
		// them again once the service is bound.
		updatePlaybackUi();
		}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist
		if (playlistExpandable && !Audio501648_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
			}
			
		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			}
		
		// Unregister broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
			}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}
		
		stopTimeBlinking();
		
		// The cached views are dropped so they are looked up again after a restart;
		// progressUpdater stops reposting once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears progressPending, so a stopped activity does not restart the animation when
		// its menu is rebuilt.
		stopRefreshAnimation();
		}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A swatch of -1 means no palette colour, so the controls keep their background;
		// titleColor still goes to applyToolbarColors, where -1 means use the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.r.n.b.musik.hip.hop.R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		
		applyToolbarColors(titleColor);
		}
	
	@Override
	protected void onUserLeaveHint() {}
	
	//*********************************************************************************************
	//***** Options Menu ***************************************************************************
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.r.n.b.musik.hip.hop.R.menu.audio_list_options_menu, menu);
		
		// Share is forced into the action bar with its icon; when shareAsAction is off the item is
		// removed instead.
		if (shareAsAction) {
			// Show the Share item as an action instead of under the overflow menu
			MenuItem shareItem = menu.findItem(com.r.n.b.musik.hip.hop.R.id.share);
			if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (shareItem != null) {
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(com.r.n.b.musik.hip.hop.R.drawable.ic_share_black_24dp);
			    	}
				}
			}
		else
			menu.removeItem(com.r.n.b.musik.hip.hop.R.id.share);
		
		// The refresh item exists only for expandable playlists. If an animation was requested
		// before the menu existed, it starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(com.r.n.b.musik.hip.hop.R.id.refresh);
			if (progressPending) 
				startRefreshAnimation();
			}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.r.n.b.musik.hip.hop.R.id.refresh);
			}

		// Uses the base class overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the stored shuffle mode; any mode other than SEQUENTIAL
		// checks "on".
		MenuItem item = menu.findItem(com.r.n.b.musik.hip.hop.R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
			  	item = subMenu.findItem(
			  		getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
			  			com.r.n.b.musik.hip.hop.R.id.shuffle_mode_off : com.r.n.b.musik.hip.hop.R.id.shuffle_mode_on);
			  	if (item != null)
			  		item.setChecked(true);
				}
			}
		
		item = menu.findItem(com.r.n.b.musik.hip.hop.R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
			  	// Maps the stored repeat mode to its submenu entry; OFF falls through to the
			  	// default id.
			  	Playlist.RepeatMode mode = getRepeatMode();
			  	int id = com.r.n.b.musik.hip.hop.R.id.repeat_mode_off;
			  	switch (mode) {
			  		case ONE_TRACK:  id = com.r.n.b.musik.hip.hop.R.id.repeat_mode_single; break;
			  		case ALL_TRACKS: id = com.r.n.b.musik.hip.hop.R.id.repeat_mode_all; break;
			  		default: break;
			  		}
				item = subMenu.findItem(id);
			  	if (item != null)
			  		item.setChecked(true);
		  		}
			}
		
		return super.onPrepareOptionsMenu(menu);
		}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Saves the list state, then starts a fresh expansion through the playlist manager.
			case com.r.n.b.musik.hip.hop.R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
				
			// The stop request goes through startService with the service's own stop action
			// instead of a direct method call.
			case com.r.n.b.musik.hip.hop.R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				result = true;
				break;
				}

			case com.r.n.b.musik.hip.hop.R.id.goto_current_track: {
				Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
				}
			
			// The shuffle cases leave result false, so the item is also passed to the superclass
			// below.
			case com.r.n.b.musik.hip.hop.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case com.r.n.b.musik.hip.hop.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			// The repeat choices apply only when a playlist exists; otherwise result stays false
			// and the superclass gets the item.
			case com.r.n.b.musik.hip.hop.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					}
				break;
				
			case com.r.n.b.musik.hip.hop.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					}
				break;
				
			case com.r.n.b.musik.hip.hop.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					}
				break;
			
			// Share whatever the user is "listening" to.
			case com.r.n.b.musik.hip.hop.R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					
					// Include the now playing title if we have one
					String title = audioService.getNowPlayingText();
					// The no_track placeholder counts as no title, so it is never shared.
					if (title != null && title.length() > 0 && !title.equals(
						getString(com.r.n.b.musik.hip.hop.R.string.no_track))) {
						text = getString(com.r.n.b.musik.hip.hop.R.string.listening_to, title);
						}
					
					// Also include the URI where the item asks for it.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
						}
					}
				else {
					
					// Include title and URI of the current track.
					int index = playlist == null ? -1 : playlist.getCurrentIndex();
					if (index != -1)
						text = describeTrack(playlist.getCurrentItem());
					}
				
				if (text.length() == 0) {
					// Nothing to describe, so just share the app's name.
					String name = AppLabels.getLabel(this, appTitleId);
					text = getString(com.r.n.b.musik.hip.hop.R.string.listening_to, name);
					}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
				}
			
			default:
				break;
			}
		
		// The superclass gets every item this switch did not fully handle.
		if (!result)
			if (super.onOptionsItemSelected(item))
				result = true;
		
		return result;
		}
	
	//*********************************************************************************************
	//***** Context Menu ***************************************************************************
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id of each entry encodes the action (6 track info, 1 ringtone, 2 notification,
		// 3 alarm, 4 share) and the item id carries the row position; onContextItemSelected
		// decodes both.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, com.r.n.b.musik.hip.hop.R.string.audio_context_menu_track_info);
			}
		else
			menu.setHeaderTitle(com.r.n.b.musik.hip.hop.R.string.audio_context_menu_title);
		
		// A ringtone can only be set on a device with a phone.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, com.r.n.b.musik.hip.hop.R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, com.r.n.b.musik.hip.hop.R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, com.r.n.b.musik.hip.hop.R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, com.r.n.b.musik.hip.hop.R.string.audio_context_menu_share);		
		}
	
	@Override 
	public boolean onContextItemSelected(MenuItem menuItem) {		
		// The item id is the row position, so -1 means no row and the menu item goes to the
		// superclass.
		int id = menuItem.getItemId();
		if (id == -1) return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		
		switch (groupId) {
			
			// Track info
			case 6: {
				if (playlist == null)
					break;
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				break;
				}

			// Ringtone
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSetRingtone(
							REQUEST_RINGTONE_PERMISSION, id);
					else
						requestWriteSettingsPermissionAndSetRingtone(
							REQUEST_RINGTONE_PERMISSION, id);
					}
				break;
				
			// Notification sound
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSetRingtone(
							REQUEST_NOTIFICATION_PERMISSION, id);
					else 
						requestWriteSettingsPermissionAndSetRingtone(
							REQUEST_NOTIFICATION_PERMISSION, id);
					}
				break;
				
			// Alarm sound
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) 
						requestStoragePermissionAndSetRingtone(
							REQUEST_ALARM_PERMISSION, id);
					else 
						requestWriteSettingsPermissionAndSetRingtone(
							REQUEST_ALARM_PERMISSION, id);
					}
				break;
				
			// Share
			case 4: {
				if (!shareEnabled) break;
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						String text = describeTrack(item);
						if (text.length() == 0) {
							String title = AppLabels.getLabel(this, appTitleId);
							text = getString(com.r.n.b.musik.hip.hop.R.string.listening_to, title);
							}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
						}
					else
						Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				else
					Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
				break;
				}
				
			// Download and play
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						
						// Intent asking the audio service to start playing this item.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = item.title;
						Intent playIntent = new Intent(
							"com.r.n.b.musik.hip.hop.audio.action.PLAY", 
							null, this, AudioService.class);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501648_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
						
						// Intent the audio service uses to load the playlist.
						Intent loadIntent = Audio501648_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra(
							"com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent pendingPlay = PendingIntent.getService(
							this, requestCode, playIntent, 0);
						// Without a PendingIntent nothing can start playback later, so the
						// download is not started at all.
						if (pendingPlay == null) {
							Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}
						
						// A bound cache service gets the download directly; otherwise the cache
						// service is started with a DOWNLOAD intent carrying the same autoplay
						// request.
						if (audioCacheService != null)
							audioCacheService.startDownload(item.uri, false, true, pendingPlay);
						else {
							Intent downloadIntent = new Intent(
								"com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
							}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						}
					}
				break;
				}
				
			// Download
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.download(item.uri);
						else {
							final Intent downloadIntent = new Intent(
								"com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
							startService(downloadIntent);
							}
						}
					}
				break;
				}
				
			// Remove from cache
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null)
						audioCacheService.deleteCachedFile(track.uri);
					}
				break;
				}
				
			// Play
			case 14:
			// Both play groups start the selected row through playTrack.
			case 15: {
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				}
				
			// Pause
			case 16:
				// Pauses only when the service is playing this playlist and the row is the current
				// track, so pausing another row has no effect.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					final Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					}
				break;
				
			// Stop
			case 17:
				// Same guard as pause: only the current track of the playlist the service is
				// playing can be stopped from its row.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					}
				break;
				
			// Rewind to the start
			case 18:
				// For the current track, the service seeks to 0 and the saved progress is reset;
				// for any other row only the saved progress is reset, which needs the cache
				// service. The list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
						}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
						}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				break;
				
			// Delete
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(track.uri);
						else {
							Intent deleteIntent = new Intent(
								"com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track.uri);
							startService(deleteIntent);
							}
						}
					}
				break;
				}
				
			default:
				return super.onContextItemSelected(menuItem);
		}
	
		return true;
	}
		
	//*********************************************************************************************
	//***** View Click *****************************************************************************
	
	@Override
	public void onClick(View v) {
		
		// A null view has no id, so it is ignored.
		if (v == null) return;
		
		switch (v.getId()) {
			
			// Hands this activity's playlist to the service and plays its current index, or 0 when
			// there is no playlist.
			case com.r.n.b.musik.hip.hop.R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					}
				break;
				}
			
			case com.r.n.b.musik.hip.hop.R.id.pause: {
				if (audioService != null) {
					final Intent intent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
				}
				
			case com.r.n.b.musik.hip.hop.R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
				}

			// While the service plays this playlist, it is asked to go back; otherwise only the
			// local selection moves and nothing starts playing.
			case com.r.n.b.musik.hip.hop.R.id.prev: {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter ra = recyclerView.getAdapter();
						if (ra != null)
							ra.notifyDataSetChanged();
						}
					else
						Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				break;
				}

			// Mirrors prev: the service advances when playing this list, otherwise the local
			// playlist moves with reason MANUAL.
			case com.r.n.b.musik.hip.hop.R.id.next: {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter ra = recyclerView.getAdapter();
						if (ra != null)
							ra.notifyDataSetChanged();
						}
					else
						Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				break;
				}
				
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			case com.r.n.b.musik.hip.hop.R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.r.n.b.musik.hip.hop.R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.r.n.b.musik.hip.hop.R.string.audio_shuffle_is_off));
				break;
				
			case com.r.n.b.musik.hip.hop.R.id.indicator_repeat:
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (getRepeatMode()) {
					case ONE_TRACK: 
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.r.n.b.musik.hip.hop.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS: 
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.r.n.b.musik.hip.hop.R.string.repeat_is_off));
						break;
					case OFF: 
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.r.n.b.musik.hip.hop.R.string.repeating_current_song));
						break;
					default:
						break;
					}
				break;
			}
		}
	
	//*********************************************************************************************
	//***** Ring/Notification/Alarm ****************************************************************
	
	private void requestWriteSettingsPermissionAndSetRingtone(
		final int requestCode,
		final int position) {
        // Keeps the pending request while the user is sent to the system write-settings screen for
        // this package. onActivityResult resumes it; a negative answer, any other button or a
        // cancel clears it.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        final DialogInterface.OnClickListener listener = 
        	new DialogInterface.OnClickListener() {
        		@Override
        		public final void onClick(DialogInterface dialog, int whichButton) {
        			switch (whichButton) {
	    	    		case DialogInterface.BUTTON_POSITIVE:
	    	            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    	            	intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
	    	                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
	    	                break;
	    	    		// The default label falls into the negative case, so any button other than
	    	    		// OK drops the request.
	    	    		default:
	    	            case DialogInterface.BUTTON_NEGATIVE:
	    	            	permissionRequestCode = -1;
	    	            	permissionTrackIndex = -1;
	    	            	break;
	    	    		}
	    			}
	    	};
		
		// Dismissing the dialog without a button drops the request the same way.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
    			permissionRequestCode = -1;
            	permissionTrackIndex = -1;
	    		}
			};
	    	
	    // Ask the user to allow writing the system settings.
		showConfirmDialog(
			getString(com.r.n.b.musik.hip.hop.R.string.write_settings_permission_request), 
			listener, cancelListener);
		}

	private void requestStoragePermissionAndSetRingtone(
		final int requestCode, 
		final int position) {
        // Has three outcomes. If storage write is already granted, the sound is set at once and
        // the pending fields are cleared; if a rationale is due, a confirm dialog asks first;
        // otherwise the system prompt is shown directly. In both prompting cases the fields stay
        // set until onRequestPermissionsResult.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
		
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	final DialogInterface.OnClickListener listener = 
                	new DialogInterface.OnClickListener() {
                		@Override
	    	    		public final void onClick(DialogInterface dialog, int which) { 	    			
	    	    			switch (which) {
	    	    				case DialogInterface.BUTTON_POSITIVE: {
			    	                // Reads the field rather than the parameter because the click
			    	                // comes later, after the dialog.
			    	                ActivityCompat.requestPermissions(Audio501648.this,
			    	                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
			    	                	permissionRequestCode);			    	                
		    	    				break;
	    	    					}

	    	    				default:
	    	    				case DialogInterface.BUTTON_NEGATIVE:
	    		    	            permissionRequestCode = -1;
			    	                permissionTrackIndex = -1;
	    	    					break;
	    	    				}
	    	    			}
		    	    	};
		    		
	        	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	        		@Override
					public final void onCancel(DialogInterface dialogInterface) {
		    		    permissionRequestCode = -1;
		                permissionTrackIndex = -1;
		                }
		        	};
	        	
	        	showConfirmDialog(
	        		getString(com.r.n.b.musik.hip.hop.R.string.file_save_permission_request), 
	        		listener, cancelListener);
	        	return;
	        	}
            // No rationale is needed, so the system prompt is shown directly; the result arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
    		}
        
        // Permission is granted; proceed with intended operation.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION: 
				setRingtone(position, EXTRA_RINGTONE_TYPE_RINGTONE); 
				break; 
			case REQUEST_NOTIFICATION_PERMISSION: 
				setRingtone(position, EXTRA_RINGTONE_TYPE_NOTIFICATION);
				break; 
			case REQUEST_ALARM_PERMISSION: 
				setRingtone(position, EXTRA_RINGTONE_TYPE_ALARM); 
				break; 
			default:
				break;
			}
		
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
		}

	/**
	 * Gives the localized label for a ringtone type for use in error toasts; any value other than
	 * the three EXTRA constants throws.
	 */
	private String getRingtoneTypeName(final int type) {
		final int labelStringId;
		switch (type) {
			case EXTRA_RINGTONE_TYPE_NOTIFICATION: 
				labelStringId = com.r.n.b.musik.hip.hop.R.string.notification_sound; 
				break;
			case EXTRA_RINGTONE_TYPE_ALARM: 
				labelStringId = com.r.n.b.musik.hip.hop.R.string.alarm_sound; 
				break;
			case EXTRA_RINGTONE_TYPE_RINGTONE: 
				labelStringId = com.r.n.b.musik.hip.hop.R.string.ringtone; 
				break;
			default: 
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		return getString(labelStringId);
		}
	
	/**
	 * Checks in order: external storage mounted, a playlist exists, the position is valid, the
	 * item is not a live stream, and the device has a phone when a ringtone is asked for. The
	 * first failing check shows its own toast; passing all of them starts SetRingtoneService with
	 * the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) { 
						Toast.makeText(this,
							getString(com.r.n.b.musik.hip.hop.R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
						}
					// Notification and alarm sounds are still allowed on devices without a phone.
					if (!hasTelephony() && type == EXTRA_RINGTONE_TYPE_RINGTONE) {
					    Toast.makeText(this, 
					    	com.r.n.b.musik.hip.hop.R.string.unable_to_set_ringtone_on_wifi, 
					    	Toast.LENGTH_LONG).show();
					    return;
						}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
					}
				Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
				}
			Toast.makeText(this, com.r.n.b.musik.hip.hop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}
		Toast.makeText(this, 
			getString(com.r.n.b.musik.hip.hop.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
			Toast.LENGTH_LONG).show();				   				
		}
	
	//*********************************************************************************************
	//***** Audio Views ****************************************************************************
		
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		}
	
	/**
	 * Builds "audio_event"; the callers do not use the result.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
		}
		
	/**
	 * Moves the playlist to the position first, then, if the adapter has an item there and the
	 * service exists, hands the playlist to the service and sends a PLAY intent for that index.
	 * Nulling trackTitleView makes updatePlaybackUi write the new title.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
			}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter == null ? null : adapter.getItem(position);
		if (item != null && audioService != null) {
			
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			
			final Intent intent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			
			// Bind to the service if not bound yet
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
				}
			updatePlaybackUi();
			}
		}
	
	private void updatePlaybackUi() {
		// Looked up on every call because onStop nulls the cached reference.
		seekBar = (SeekBar) findViewById(com.r.n.b.musik.hip.hop.R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service plays this activity's playlist;
			// otherwise everything is reset to the idle state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {	
					seekBar.setMax(audioService.getDuration());
	
					// The title is replaced when the view is not cached, when no text is known, or
					// when the text is still the no_track placeholder, so a title already shown is
					// kept.
					if ((trackTitleView == null || statusText == null) ||
						statusText.equals(getString(com.r.n.b.musik.hip.hop.R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
	
					String timeStr = "0:00"; 
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeStr = TimeFormat.format(pos);
						}
					else
						seekBar.setProgress(0);
					setCurrentTimeText(timeStr);
					timeStr = "0:00"; 
					
					int dur = audioService.getDuration();
					if (dur != -1)
						timeStr = TimeFormat.format(dur);
					
					setTotalTimeText(timeStr);
					
					// Starts the one-second progress loop only while playing; progressUpdater
					// keeps itself going from there.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				else
					seekBar.setProgress(0);
		
				// Only user drags seek. The playlist check is repeated because the service may
				// have switched playlists since this listener was set; the time text follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
							} 
						}
					});
				
				updatePlayPauseButtons(audioService.isPlaying());				
				}
			else {
				// Idle state: disabled seek bar, play button shown, 0:00 times, placeholder title,
				// no blinking, and the list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);				
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
			
				setTrackTitle(getString(com.r.n.b.musik.hip.hop.R.string.no_track));
				
				stopTimeBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// Shows the pause button only when the service is playing this activity's playlist; a
		// different playlist playing still shows play.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) 
			playButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else 
				playButton.setVisibility(View.VISIBLE);
			}
		if (pauseButton == null) 
			pauseButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else 
				pauseButton.setVisibility(View.GONE);
			}		
		}
	
	private void setTrackTitle(String str) {
		// statusText is recorded even when the view cannot be found, so it can be saved and shown
		// later.
		statusText = str;
		if (trackTitleView == null) 
			trackTitleView = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.track_title);
		if (trackTitleView != null) 
			trackTitleView.setText(str);
		}
	
	/**
	 * Resets the bar and the elapsed time for a stopped track without touching the total time.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(com.r.n.b.musik.hip.hop.R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
		}
	
	private void startTimeBlinking() {
		if (timeBlinker != null)
			timeBlinker.start();
		}
	
	private void stopTimeBlinking() {
		// Blinking can only be stopped once the time view is known; the view is made visible again
		// so it is not left hidden mid-blink.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist. The service's list is
	 * reshuffled only when its order differs from the local one, so a list already in the same
	 * order is not shuffled twice. The mode is committed to preferences under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
		// Change mode for the list of files.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}
		
		// Change mode for the playlist loaded in the audio service as well.
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
			}
		
		updateShuffleIndicator(mode);
		
		// Remember shuffle mode in case this activity is re-created.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}
	
	/**
	 * The service gets the mode first so playback follows it at once; the local playlist and the
	 * REPEAT_MODE preference are then updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
		// Send to the audio service (if it's bound) so it adjusts as well.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		// Remember repeat mode in case this activity is re-created.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
		}
	
	/**
	 * Off modes are tinted with activeTint, which applyToolbarColors takes from the theme's
	 * inactive colour, and SHUFFLE with defaultTint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton b = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_shuffle);
		if (b != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(com.r.n.b.musik.hip.hop.R.drawable.ic_shuffle_black_24dp));
					color = activeTint;
					break;
				case SHUFFLE:
					color = defaultTint;
					break;
				default:
					b.setImageDrawable(getResources().getDrawable(com.r.n.b.musik.hip.hop.R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	
	/**
	 * Picks the single-repeat icon for ONE_TRACK and the plain repeat icon otherwise; OFF gets
	 * activeTint and the two repeat modes get defaultTint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(com.r.n.b.musik.hip.hop.R.drawable.ic_repeat_black_24dp));
					color = activeTint;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(com.r.n.b.musik.hip.hop.R.drawable.ic_repeat_one_black_24dp));
					color = defaultTint;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(com.r.n.b.musik.hip.hop.R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, com.r.n.b.musik.hip.hop.R.attr.colorPrimary));
					color = defaultTint;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(com.r.n.b.musik.hip.hop.R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	
	private void updateModeIndicators() {
		// Both modes come from preferences first, so the indicators match what getShuffleMode and
		// getRepeatMode report.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		}
	
	private boolean isPlayingThisPlaylist() {
		// Compares by isSameAs, so an equivalent playlist instance held by the service also counts
		// as this playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}
	
	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a user grant; on older versions it is treated
		// as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
		}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
	
	private void setCurrentTimeText(String text) {
		// Lazily cached like the other views; the blinker toggles this same reference.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.time_current);
		if (currentTimeView != null) 
			currentTimeView.setText(text);
		}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
		}	
	
	private SharedPreferences getPrefs() {
		// A named preferences file holds the shuffle and repeat modes, unlike savePlaylistState,
		// which uses this activity's own getPreferences file.
		return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", Context.MODE_PRIVATE);
		}
	
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
		// mode is null only when prefs is null, which is when the playlist, then the service, then
		// SEQUENTIAL are used instead.
		Playlist.ShuffleMode mode = prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		return mode;
		}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Same pattern as getShuffleMode, with OFF as the stored default and the final fallback.
		Playlist.RepeatMode mode = prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
			}
		return mode;
		}
	
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// Asks the manager to load the saved file if it is younger than maxAgeMillis; the answer
		// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
		Intent loadIntent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.action.LOAD", 
			null, this, Audio501648_PlaylistManager.class);
		loadIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		loadIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAgeMillis);
		startService(loadIntent);
		}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.action.SAVE", 
			null, this, Audio501648_PlaylistManager.class);
		saveIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",	
			PLAYLIST_FILENAME);
		// The playlist goes to the manager through its static last-playlist slot before the SAVE
		// intent starts, so the service finds it there.
		Audio501648_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
		}
	
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio501648_PlaylistManager.class);
		// The builder gets no track arrays here; the resource ids go in the intent instead, and
		// the empty playlist carries the path, modes and owner for the manager to fill.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio501648/playlist_939981_647135_501648";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio501648_PlaylistManager.setLastPlaylist(builder.build());
		expandIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", 
			com.r.n.b.musik.hip.hop.R.array.Audio501648_track_files);
		expandIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", 
			com.r.n.b.musik.hip.hop.R.array.Audio501648_track_titles);
		expandIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			com.r.n.b.musik.hip.hop.R.array.Audio501648_track_descriptions);
		expandIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			com.r.n.b.musik.hip.hop.R.array.Audio501648_track_types);
		expandIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", 
			PLAYLIST_FILENAME);
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		expandIntent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
		startService(expandIntent);
		
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
		}
	
	private void savePlaylistState() {
		if (layoutManager == null) 
			return;
		// The first fully visible row is stored as listIndex, with NO_POSITION stored as 0;
		// refreshPlaylistAdapter scrolls back to it.
		int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
			firstVisibleItemPosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt("listIndex", firstVisibleItemPosition);
		if (playlist != null) {
			// The player state and current track are stored too, but only when a playlist exists.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
		editor.commit();
		}
	
	private boolean cachedFileExists(String filename) {
		// A cache path exists only with a bound cache service and a non-empty file name.
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getCachePath(filename)).exists();
		}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				}
			else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action)) {
				}
			}	
		}	
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
						
			// identical is computed before the playlist is replaced, so it compares against the
			// old list: true when the service holds no playlist or the same one, false when no
			// service is bound.
			if ("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Whether the audio service plays the same playlist as the one shown here.
				boolean identical = audioService == null ? false :
					audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

				// Keep the modes the user already selected.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read from preferences before the switch so the loaded list keeps
				// the user's choices.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio501648_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// adoptPlaylist may hand the list to the service and carry over its current
					// track; the list is then shown, its indicators redrawn, and the list saved.
					adoptPlaylist(playlist);					
					
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					
					// Pass the new playlist to the audio service if it plays the same one.
					if (identical) { 
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					
					// The controls are redrawn, and the time blinks when the service is paused on
					// this playlist.
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlinking();
					}
				return;
				}
			
			if ("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If not loaded, expand it again.
				expandPlaylist();
				return;
				}
			
			// Same swap as PLAYLIST_LOADED without the save and UI refresh; the spinner stops even
			// when the manager returned no playlist.
			if ("com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Whether the audio service plays the same playlist as the one shown here.
				boolean identical = audioService == null ? false :
					audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				
				// Keep the modes the user already selected.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio501648_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);	
					
					refreshPlaylistAdapter();
					updateModeIndicators();
					
					// Pass the new playlist to the audio service if it plays the same one.
					if (identical) { 
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}
				stopRefreshAnimation();
				return;
				}
			
			if (!"com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.r.n.b.musik.hip.hop.Audio501648.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action here, ending the refresh animation; valueOf
				// throws on a status name that is not a constant.
				String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			}
		}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so a different activity's playback
			// does not move these controls.
			if (!isPlayingThisPlaylist()) 
				return;
			
			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a constant name.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {

					case Preparing: 
						// A track is loading: its title is shown, pause is offered, and the
						// position is reset to zero.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0); 
						setCurrentTimeText("0:00");
						break;
						
					case Stopped: 
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlinking();
	
						// Clears the title after a stop unless it is already the placeholder.
						if (statusText != null && !statusText.equals(
							getString(com.r.n.b.musik.hip.hop.R.string.no_track)))
							setTrackTitle("");
						break;
						
					// Playing gets a full refresh, which also sets the seek bar maximum and
					// restarts the progress loop.
					case Playing: 
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						break;
						
					case Paused: 
						updatePlayPauseButtons(false);
						startTimeBlinking();
						break;
						
					default:
						break;
					}
				
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
					adapter.notifyDataSetChanged();
				return;
				}
			
			if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Jumps the bar and the time text to the reported position, defaulting to 0.
					int pos = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
					}
				return;
				}
			
			if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the placeholder. While the service is stopped and a real
				// title is shown, the text is blanked instead; for example, text "Song" arriving
				// after a stop with statusText "Old" gives "".
				String str = getString(com.r.n.b.musik.hip.hop.R.string.no_track);
				String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = str;
				else if (audioService != null && 
						 audioService.getState() == AudioService.PlaybackState.Stopped && 
						 statusText != null && !statusText.equals(str))
					text = "";
				setTrackTitle(text);
				return;
				}
			
			if (!"com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)
				&& "com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title.
				String errMsg = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (errMsg != null) 
					setTrackTitle(errMsg);
				}
			}
		}
	
	/***
	 * Checks each item in the playlist for accuracy of its cache state and updates it as needed. 
	 */ 
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Must be set before execute; the background code reads the activity's playlist and
		 * services through it.
		 */
		Audio501648 activity;
		
		// Runs in a background thread so don't do anything UI related here.
		@Override
		protected final Object doInBackground(Object[] params) {
			
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			
			// Needs both a playlist and a bound cache service; otherwise nothing is checked and
			// the result is false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Cache use and automatic downloads depend on separate network checks.
				boolean cacheEnabled = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isAvailable();
				
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// When another playlist is playing, a placeholder from AudioItem.empty()
					// stands in for the current track.
					AudioItem currentTrack = playingThisPlaylist ? 
						activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						boolean current = item.isSameAs(currentTrack);

						// First, make sure the item's cache state is correct
						if (activity.audioCacheService.containsEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							
							// If cached, make sure the cached file still exists.
							if (cacheItem.pinned) {
								// A pinned entry whose file is gone, or whose cache is disabled,
								// is unpinned.
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setPinned(uri, false);
									updated = true;
									}
								}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded but unpinned entry is pinned if its file exists,
								// otherwise reset to NONE; either way the row changed.
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) 
									activity.audioCacheService.setPinned(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								updated = true;
								}
							
							// Start queued downloads if automatic downloading is on; mark
							// items that are no longer playing as stopped.
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads start when automatic downloading is on; rows still
							// marked playing or streaming but no longer current are set to
							// STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri);
								}						
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !current)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
								}
							}
							
						// Next, update the cache state to reflect the current track's real state.
						if (playingThisPlaylist && current) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
								}
							else {
								if (!activity.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
								}
							activity.audioCacheService.setStatus(uri, newState);
							updated = true;
							}				
						}
					}
				else {
					// Without an audio service only the pinned and downloaded consistency is
					// checked; rows that are already correct are skipped with continue.
					int count = activity.playlist.size();
					
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						if (activity.audioCacheService.containsEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							
							if (cacheItem.pinned) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setPinned(uri, false);
								}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) 
									activity.audioCacheService.setPinned(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							updated = true;
							}				
						}
					}
				}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
				}
			
			// The flag is boxed for the untyped AsyncTask result.
			return new Boolean(updated);
			}
		
		// Executed in the UI thread after cancel() is called.
		@Override
        protected final void onCancelled() {}
		
		// Executed in the UI thread to report results of the background task.
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list is redrawn on the UI thread only when some row changed and the task was not
			// cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
				if (ra != null)
					ra.notifyDataSetChanged();
				}
			}
		}
	
	/**
	 * Formats a track as title plus the parts present in parentheses, then appends the URI for
	 * remote items, and wraps the whole in listening_to. For example title "Song", no album,
	 * artist "Band" and year "1999" give "Song (Band, 1999)"; with no title, only the URI is used.
	 */
	private String describeTrack(final AudioItem item) {
		String str = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveAlbum || haveArtist || haveYear) {
					str = title;
					str += " (";
					if (haveAlbum) {
						str += album;
						if (haveArtist) str += ", " + artist;
						if (haveYear) str += ", " + year;
						}
					else if (haveArtist)  {
						str += artist;
						if (haveYear) str += ", " + year;
						}
					else if (haveYear) str += year;
					
					str += ")";
					}
				else
					str = title;
					
				if (item.isRemote()) {
					if (str.length() > 0)
						str += " ";
					str += item.uri;
					}
				}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					str = item.uri;
				}
			}
		
		return getString(com.r.n.b.musik.hip.hop.R.string.listening_to, str);
		}
	
	private void applyToolbarColors(int titleColor) {
		// -1 takes the default tint from the toolbar theme's primary colour; any other value is
		// used as is.
		if (titleColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, com.r.n.b.musik.hip.hop.R.attr.toolbar_theme);
			if (themeId != 0)
				defaultTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
			}
		else
			defaultTint = titleColor;
		
		// activeTint starts equal to defaultTint and is replaced by the theme's inactive colour
		// when a toolbar theme exists.
		activeTint = defaultTint;
		int themeId = ThemeUtils.getAttrResourceId(this, com.r.n.b.musik.hip.hop.R.attr.toolbar_theme);
		if (themeId != 0)
			activeTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), defaultTint);
		
		// defaultTint goes to the transport buttons and time texts, activeTint to the shuffle and
		// repeat indicators.
		ImageView iv = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.play);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.pause);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.track_title);
		if (tv != null)
			tv.setTextColor(defaultTint);
		tv = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.time_current);
		if (tv != null)
			tv.setTextColor(defaultTint);
		
		iv = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.prev);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.next);
		if (iv != null)
			iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		tv = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.time_total);
		if (tv != null)
			tv.setTextColor(defaultTint);
		}
	
	/***
	 * Starts the refresh animation on the refresh menu item, or remembers to do so once the
	 * menu item is available.
	 */
	private void startRefreshAnimation() {
	    // Expanding the action view shows the item's animation.
	    if (refreshMenuItem != null) {
	        MenuItemCompat.expandActionView(refreshMenuItem);
	        progressPending = false;
	    	}
	    else
	        progressPending = true;
		}
	
	/***
	 * Stops the animation caused by calling startRefreshAnimation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
		}
	
	private boolean isNewBadHtml(String newHtml) {
		// A null URI is never new; any other URI is new unless it matches the last stream whose
		// info failed.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	  	switch (id) {
			
	  		case DIALOG_TRACK_INFO:
	  			// A new info view is inflated each time this dialog is created; onPrepareDialog
	  			// then fills it from the trackInfo fields.
	  			trackInfoView = LayoutInflater.from(this).inflate(com.r.n.b.musik.hip.hop.R.layout.audio_track_info, null);
	  			return new AlertDialog.Builder(this)
	  				.setView(trackInfoView)
	  				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	  					@Override
	  					public final void onClick(DialogInterface dialog, int which) {
	  						showingTrackInfo = false;
	  						}
	  					})
	  				.setOnCancelListener(new DialogInterface.OnCancelListener() {
	  					@Override
	  					public final void onCancel(DialogInterface dialog) {
	  						showingTrackInfo = false;
	  						}
	  					})
	  				.create();
	  			
	  		case DIALOG_GETTING_TRACK_INFO: {	
	  			ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.r.n.b.musik.hip.hop.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling the progress dialog cancels a running lookup and removes the dialog,
				// so the next request builds it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				return progressDialog;		  			
	  			}
			default:
				return super.onCreateDialog(id);
			}
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Each section is shown only when its value is non-empty, with its heading and divider
			// hidden alongside; a missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.title_text);
				if (tv != null) {
					String text = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(com.r.n.b.musik.hip.hop.R.string.track_has_no_title);
					tv.setText(text);
					}
				
				View heading = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.album_heading);
				line = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
					}
				
				heading = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.year_heading);
				line = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
					}
				
				heading = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
					}
				
				heading = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.description_heading);
				line = trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore last position user scrolled to in the track info view.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.r.n.b.musik.hip.hop.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the text has its
							// full height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
									}								
								});														
							}
						}
					}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
					}
				}
			}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			// With nothing to look up the dialog is closed, posted so the removal runs after the
			// current showDialog call returns.
			if (item == null) {
				if (handler != null) handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				return;
			}
			
			// Live streams are queried only when the URI is not the last one that failed;
			// otherwise empty metadata is shown at once.
			if (item.type.isLiveStream()) { 
				if (isNewBadHtml(item.uri)) {
					pendingItem = item;
					StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
						@Override
						public void onResult(TrackMetadata info) {
							// Remember a stream whose info could not be read so it isn't asked again.
							if (info == TrackMetadata.empty())
								lastBadHtml = item.uri;
							showTrackInfo(item, info);
							}

						// An error is treated as empty metadata, which also records the stream as
						// failed.
						@Override
						public void onError(String html, int code) {
							onResult(TrackMetadata.empty());
							}
						});
					currentTask = task;
					task.execute(new String[] { item.uri });
					return;
					}
				showTrackInfo(item, TrackMetadata.empty());
				return;
				}
			
			pendingItem = item;
			DialogCallback onLoaded = new DialogCallback() {
				@Override
				public void onTrackInfo(TrackInfo info) {
					// No tags read: the playlist's title alone.
					final TrackInfo tags = info != null ? info : new TrackInfo();
					currentTask = null;
					pendingItem = null;
					if (handler != null) handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
							trackInfoAlbum = tags.album;
							trackInfoArtist = tags.artist;
							trackInfoYear = tags.year;
							// Files have no stream statistics, so that section stays empty.
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};
			
			if (item.isAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(onLoaded);
				currentTask = task;
				try {
					String uri = item.uri;
					// The asset path is the folder plus "/" plus the URI; for example folder
					// "audio" and URI "a.mp3" give "audio/a.mp3", and an empty or null folder uses
					// the URI alone.
					String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
					String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
					task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				}
				catch (IOException e) {
					// openFd throws an IOException, for example when the asset is missing; the
					// info dialog is then shown with just the playlist's title and description.
					e.printStackTrace();
					currentTask = null;
					pendingItem = null;
					if (handler != null) handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							setTrackInfo(item, TrackMetadata.empty());
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				return;
				}
			
			// Other local files are read by a FileInfoTask on the item's URI.
			FileInfoTask task = new FileInfoTask(onLoaded);
			currentTask = task;
			task.execute(new String[] { item.uri });
			}
		}
	
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// The task state is cleared at once; the dialog switch is posted so it runs on the main
		// thread.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
					}
				});
			}
		}
	
	private void setTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcast;
		// With real metadata the title becomes the item title, two line breaks and the stream's
		// song title; a five-line stream status block is also built. Otherwise only the item title
		// is used.
		if (info != null && info != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
				.append(getString(info.online != 0
					? com.r.n.b.musik.hip.hop.R.string.metadata_status_online
					: com.r.n.b.musik.hip.hop.R.string.metadata_status_offline)).append(newline)
				.append(getString(com.r.n.b.musik.hip.hop.R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(com.r.n.b.musik.hip.hop.R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(com.r.n.b.musik.hip.hop.R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(com.r.n.b.musik.hip.hop.R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate)))
				.toString();
			}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
			}
		trackInfoShoutcast = shoutcast;
		// Stream metadata has no artist, album or year, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		}
	
	private void showToast(String text) {
		if (text == null || text.length() == 0)
			return;
		
		// The toast is built once with empty text; later calls only change the text and show it
		// again.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null) {
			toast.setText(text);
			toast.show();
			}
	}
		
	private void refreshPlaylistAdapter() {
		
		if (recyclerView == null) return;
		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, com.r.n.b.musik.hip.hop.R.layout.audio_list_row_audio501648));
			}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);						
			}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaylistState, or to 0.
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
			}
		
		// Start any pending automatic playback unless the audio service is already playing
		// this playlist.
		if (playlist != null && audioService != null) {
			// A requested track starts only if the service is stopped, or paused on another
			// playlist; a pending auto-play does the same for track 0.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(
					audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playingThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				}
			else {
				if (!autoPlayPending)
					return;
				boolean playingThisPlaylist = playlist.isSameAs(
					audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playingThisPlaylist))
					playTrack(0);
				}
			autoPlayPending = false;			
			}
		}
	
	private void adoptPlaylist(Playlist newList) {
		// The new list goes to the service together with the service's player state. When the
		// service's list has changed from the old one, it must be the same playlist as the new
		// one, or nothing is handed over.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newList))
						return;
					
					// Keep the track the audio service is on as the current one.
					int index = serviceList.getCurrentIndex();
					// The service list's index is kept if its item there is the one the service is
					// playing; otherwise the service's current item is looked up in the new list,
					// first by item and then by URI, and -1 leaves the index unchanged.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1)
								index = newList.indexOfUri(currentItem.uri);
							}
						else
							index = -1;
						}
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
					}
				newList.playerState = audioService.getState();
				}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
			}
		}
	
	private void showConfirmDialog(
		final String message, 
		final DialogInterface.OnClickListener onClickListener,
		final DialogInterface.OnCancelListener onCancelListener
		) {
    	// OK and Cancel share one click listener, which tells them apart by the button constant.
    	new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
		}
	}
