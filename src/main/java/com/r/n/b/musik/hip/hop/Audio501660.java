/*
 * Shows an audio playlist in a RecyclerView with on-screen player controls, and drives playback by
 * binding to AudioService and sending it action intents. The playlist is built straight from
 * resource arrays, or, when those arrays say it is expandable, it is loaded or expanded by
 * Audio501660_PlaylistManager. That service hands the result back through a static current
 * playlist plus a local broadcast that PlaylistManagerReceiver handles. onStart binds the player
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service-driven updates arrive only between those two calls. A track-info flow runs a
 * progress dialog (id 3) whose background task posts back through the handler to the info dialog
 * (id 2). Context-menu actions set system sounds after a permission flow, share tracks, and manage
 * downloads through AudioCacheService.
 */
package com.r.n.b.musik.hip.hop;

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
import android.media.RingtoneManager;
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

/**
 * Acts as the click listener for the player buttons and as both adapter callbacks, so
 * refreshPlaylistAdapter passes this activity to the adapter and row taps and row context menus
 * come back here.
 */
public class Audio501660 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the label has not been resolved yet; onCreate looks it up once, and the share text
	 * falls back to it when no track description is available.
	 */
	int appLabelId = -1;
	private int toolbarColor;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Restored from saved state on recreation; it decides whether onStop saves the playlist and
	 * whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable; // true if we'll need to expand the playlist

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set only while a configuration change retains the instance, and cleared again in the next
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * One toast is created lazily and reused, so rapid shuffle or repeat messages replace its text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receivers are created and registered in onStart and nulled after unregistering in onStop;
	 * the null checks in onStart keep a second onStart from registering twice.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set from the binder in playerConnection; it stays non-null after an unexpected disconnect
	 * because onServiceDisconnected clears only playerBound.
	 */
	private AudioService audioService;
	private boolean playerBound = false;
	/**
	 * True from bindService until onStop, so onStop unbinds even when the connection callback has
	 * not arrived yet.
	 */
	private boolean playerBinding = false;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The item whose info dialog is being prepared; it is saved under "GettingTrackInfo" so a
	 * recreated activity knows track info was pending.
	 */
	AudioItem pendingItem;

	/**
	 * Cancelled in onStop; doInBackground checks isCancelled for each track.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	private MenuItem refreshItem;
	/**
	 * True when the refresh action should appear in the options menu, which is the case for
	 * expandable playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Records that a spin was requested while no refresh menu item existed yet, so
	 * onCreateOptionsMenu starts it once the item is inflated.
	 */
	private boolean refreshSpinning;
	private View trackInfoView;

	private TrackInfoLoader cacheClient;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is forced onto the action bar with an icon; when false it is
	 * removed from the menu.
	 */
	private boolean shareOnActionBar = true;

	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean timeBlink = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from track-info callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean pendingAutoPlay;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
	 * the service connection or refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Mirrors the title shown in the controls, so it can be saved and compared against the "no
	 * track" string.
	 */
	private String statusText;

	/**
	 * Display rotation captured in onCreate, or -1 when no display was available.
	 */
	private int rotation = -1;

	private int pendingSoundType = -1; // 1 ringtone, 2 notification sound, 3 alarm sound
	/**
	 * Track paired with pendingSoundType; both return to -1 once a request finishes, is declined
	 * or is cancelled. The sound type doubles as the permission request code, so
	 * onRequestPermissionsResult switches on 1, 2 or 3.
	 */
	private int pendingTrackIndex = -1;

	// Player controls and track information
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily by the setters and reset to null in places such as onStop and
	 * playTrack, which forces a fresh lookup.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Icons
	private int normalIconColor = -536870913;
	/**
	 * Both colors are replaced in applyIconColors, which onCreate calls and onToolbarSwatchReady
	 * calls again when a swatch arrives.
	 */
	private int activeIconColor = -536870913;

	// Track information
	String trackInfoTitle;
	/**
	 * Fields shown by dialog 2; onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog; it is captured only while that dialog is showing and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is up; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	volatile String lastBadHtml; // keeps us from trying the same url again if it already failed
	/**
	 * The running info task; it is cancelled by onDestroy or by cancelling dialog 3, and cleared
	 * by showTrackInfo.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Reconciles this activity's playlist with the service on every connect. An empty service gets
	 * our playlist; a matching one replaces our object so both sides share index and state. Any
	 * requested autoplay then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;

			// Runs before the playlist reconciliation below, so the UI reflects whatever the
			// service already holds.
			refreshPlaybackUi();

			// A paused service on this playlist makes the current time blink again after
			// reconnecting, for example after a rotation.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}

			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// startIndex 0 and no auto-resume mean the service starts from the index that
					// later play intents pass, instead of resuming its old track.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false); // prevents resuming previous track in service
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Playlists match, so make sure they're the same object.
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoResume(false); // prevents resuming previous track in service

					// The adapter is switched to the service's instance so row highlights follow
					// the index the service advances.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Play this if set by startService intent
				if (autoPlayTrack >= 0)
				{
					// Autoplay happens only when the service is stopped, or paused on a different
					// playlist. For example, a service paused on this same playlist keeps its
					// paused track and the request is dropped.
					boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					// Both flags are reset whether or not a track started, so
					// refreshPlaylistAdapter does not repeat the autoplay later.
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Icons follow the saved preferences, which may differ from what the service had.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; calls elsewhere still null-check audioService before
			// use.
			playerBound = false;
		}
	};

	/**
	 * On connect, picks the shared cache file "audio_cache.dat" and passes this activity's own
	 * cache file name to loadIfNotFound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadIfNotFound("Audio501660_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The loader is dropped along with the service it depends on.
			cacheClient = null;
		}
	};

	/**
	 * Each tick toggles the current-time label to signal a paused track; stopTimeBlink stops the
	 * timer and forces the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
				timeBlink = !timeBlink;
			}
		}
	});

	/**
	 * Self-reposting one-second progress poll. The poll stops once the service stops playing, once
	 * the service is gone, or once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// The service reports -1 when there is no position, and the label then shows 0:00
				// instead of a formatted time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// The next tick is scheduled only while playing; a later Playing broadcast
					// restarts the chain through refreshPlaybackUi.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio501660_activity_title);

		// The controls stub is inflated before the button lookups below, because those ids only
		// exist once the stub has been replaced by its layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of overriding it with an id set on
			// the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The null checks allow these fields to be set already; the same lazy lookup is repeated
		// in updatePlayPauseButtons.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip a relayout of itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppLabels.getLabelId(this);
		}

		boolean restoringTrackInfo;
		// Restores the track-info dialog state and player status text saved by
		// onSaveInstanceState; the keys must match those written there.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means dialog 3 was fetching info, which counts as restoring
			// track info for the playlist-load age below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// Restores a spin request that onCreateOptionsMenu will honour once the refresh item
			// exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh launch, so a rotation does not replay the
		// autoplay request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is already loading or expanding, a new load is not started; the pending
		// broadcast will deliver the playlist.
		if (!Audio501660_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track type and file arrays; an expandable playlist
			// goes through the manager instead of being built here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio501660_track_types, R.array.Audio501660_track_files);
			if (playlistExpandable)
			{
				// The normal age limit of 86,400,000 ms is one day, the same figure onRestart
				// writes as 1000 * 60 * 60 * 24.
				needsRefresh = true;
				// Load the saved playlist; any age is accepted while track info is being shown or restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// No expansion mechanism, so just instantiate the playlist now
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same path is used in expandPlaylist, so both routes produce playlists with
				// the same identity.
				builder.path = "Audio501660/playlist_939981_647135_501660";
				builder = builder.fromResources(this, R.array.Audio501660_track_files, R.array.Audio501660_track_titles, R.array.Audio501660_track_descriptions,
						R.array.Audio501660_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Non-expandable playlists are ready at once, so the adapter can be created and
				// any autoplay attempted immediately.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag must be computed here; on recreation the
			// restored value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio501660_track_types, R.array.Audio501660_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio501660_PlaylistManager.isExpanding(this))
			{
				startRefreshSpin();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 tells applyIconColors to derive the color from the toolbar theme until a swatch
		// arrives.
		applyIconColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio501660_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent reachability comes from the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout once delayed loading fires.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll position, the player state and the current track before the
		// activity may be killed.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists need this. An EXPANDED status triggers a new expansion, while
		// a SAVED status reloads the saved file if it is no older than a day.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio501660_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recorded before delegating, so the flag is true while the configuration change is in
		// progress.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling stops a running info task and drops the pending item along with the service
		// reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is promoted to the action bar with an icon, or removed entirely when
		// sharing is not on the bar.
		if (shareOnActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; keeping the reference lets
		// startRefreshSpin expand its action view.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				// Applies a spin that was requested before the menu existed, such as during
				// onCreate or after a rotation.
				startRefreshSpin();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a preference change takes effect on return to the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// The playerBinding flag prevents a second bindService while the first connection is still
		// pending.
		if (!playerBound && !playerBinding)
		{
			playerBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the connection callback then
			// reconciles playlists.
			Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Register to receive notifications from the AudioService
			IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			// State, now-playing text, position, track-change and error broadcasts from the player
			// all go to one receiver.
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Register to receive notifications when ringtone is set
			IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Register to receive notifications when playlist is loaded, saved, and expanded
			IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// If the audio is currently playing, start displaying the progress
		// and show the on screen controls.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is skipped while the manager is already saving or expanding; expansion saves on
		// its own because expandPlaylist requests SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio501660_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress, so a connection that has not arrived is
		// not leaked.
		if (playerBound || playerBinding)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopTimeBlink();
		// Clearing the seekbar ends the progressUpdater chain on its next tick; clearing the title
		// view forces a fresh lookup after restart.
		titleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as -1 for a row no longer bound, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone is offered only on devices that report a phone type.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menu)
	{
		// Dispatches on the group id set when the menu was built; the row position travels as the
		// item id. Cases that break end at the final return true, so the selection is still
		// consumed.
		Intent intent;

		int position = menu.getItemId();
		// An item id of -1 carries no row position, so the superclass handles it.
		if (position == -1)
		{
			return super.onContextItemSelected(menu);
		}

		switch (menu.getGroupId())
		{
			case 1:
				// Set ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;

			case 2:
				// Set notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;

			case 3:
				// Set alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;

			case 4:
				// Share
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							// describeTrack wraps the text in the "listening to" string; the
							// fallback uses the app label instead.
							String message = describeTrack(item);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				return true;

			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Separate ids from IdGenerator give the play and load PendingIntents
						// different request codes, so the system keeps them as distinct
						// PendingIntents.
						int id = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String title = item.title;

						Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null)
						{
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
								Audio501660_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
						}

						// A second PendingIntent lets the receiver reload the saved playlist file,
						// and is carried inside the play intent.
						Intent loadIntent = Audio501660_PlaylistManager.createLoadIntent(this, "Audio501660_playlist.json");
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
						if (pendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
								intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
								intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 12:
				// Download
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// With the service bound the download is started directly; otherwise an
						// intent starts the cache service with AUTOPLAY false.
						if (cacheService != null)
						{
							cacheService.download(item.uri);
						}
						else
						{
							intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
							intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case 13:
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pauses only when the service is playing this playlist and the row is its current
			// index; otherwise the case breaks and nothing is sent.
			case 16:
				// Pause if the track is ours and the correct index
				boolean shouldPause = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						shouldPause = true;
					}
				}

				if (shouldPause)
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17:
				// Stop if the track is ours and the correct index
				shouldPause = false;
				// Same check as the pause case, but sends the stop action.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						shouldPause = true;
					}
				}

				if (shouldPause)
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 18:
				// Set current position to 0
				boolean shouldReset = false;
				// The current track of this playlist is rewound in the player and its stored
				// progress is reset; any other row only has its stored cache progress reset, which
				// needs the cache service.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						shouldReset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						shouldReset = true;
					}
					if (shouldReset)
					{
						// The adapter is redrawn so the row shows the reset progress.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				break;

			case 19:
				// Delete downloaded file if it exists
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.uri);
						}
						else
						{
							intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(menu);
		}
		return true;
	}

	/**
	 * Both buttons share one listener that branches on the button id; back or an outside touch
	 * goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Parks the sound type and track, then asks the user to allow system-settings writes. OK opens
	 * the system screen for this package with request code 50, which onActivityResult handles;
	 * Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int soundType, final int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * System settings need explicit user permission only from API 23 on; earlier versions always
	 * return true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		}
		return true;
	}

	/**
	 * Setting a sound also needs external-storage write permission. The sound type (1, 2 or 3) is
	 * used as the request code, so the result maps back to the right RingtoneManager type. Once
	 * permission is held, it maps immediately: for example type 2 becomes TYPE_NOTIFICATION.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the system says the user previously declined;
			// OK then re-requests with the parked type as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio501660.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingSoundType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		}
		else
		{
			// Type values outside 1 to 3 fall to default and set nothing.
			switch (soundType)
			{
				default:
					break;
				case 1:
					setSoundFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from setSoundWithPermission. An empty grant array, as on an
		// interrupted request, or a denial sets nothing, and the pending fields are cleared after
		// every branch.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 returns from the system write-settings screen; resultCode is not consulted,
		// so access is re-checked directly. On success the parked request re-enters
		// setSoundWithPermission, which then checks storage permission.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingSoundType != -1 && pendingTrackIndex != -1)
					{
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				}
				else
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a fetch is pending; onCreate treats its presence as restoring track
		// info.
		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog exists and is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields. Each of artist, album, year, stream details
		// and description hides its heading, divider and text together when empty, and shows and
		// fills them otherwise.
		if (id == 2) // Show track info
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title is replaced by the "track has no title" string, so
					// the title row is never blank.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (infoText != null)
					{
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (infoText != null)
					{
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (infoText != null)
					{
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (infoText != null)
					{
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (infoText != null)
					{
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after the dialog lays out its
							// content; scrolling earlier would be clamped to an unmeasured height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) // Getting track info
		{
			// Starts the info fetch for pendingItem when dialog 3 is shown. A live stream is
			// queried unless its URI failed last time, in which case empty metadata is shown at
			// once. An asset is opened at "folder/uri" (for example folder "audio" and uri "a.mp3"
			// give "audio/a.mp3"; an empty folder leaves the uri alone). A file goes to
			// FileInfoTask. Without an item, the dialog is dismissed by a posted runnable.
			AudioItem item = pendingItem;
			if (item != null)
			{
				boolean isStreaming = item.type.isLiveStream();
				if (isStreaming)
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					MetadataCallback callback = new MetadataCallback(this, item);
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;

						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoFailureRunnable(this, item));
							}
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Dismissal is posted instead of run inline, so the dialog is not removed in the
				// middle of its own preparation.
				if (handler != null)
				{
					handler.post(new DismissDialogRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2: // Show track info
			{
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its child views.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}


			case 3: // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds a fresh one; with no task running, cancel only
				// dismisses.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor)
	{
		// -1 means no swatch color; the control bar background is then left as it is.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);

			}
		}

		applyIconColors(iconColor);
	}

	/**
	 * Passing -1 derives the normal color from the toolbar theme's primary color; if that theme is
	 * missing, the previous normal color stays. The active color is the theme's inactive variant
	 * of the normal color, applied to the shuffle and repeat indicators, while the transport
	 * buttons and time and title texts use the normal color.
	 */
	private void applyIconColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
				normalIconColor = color;
			}
		}
		else
		{
			normalIconColor = color;
		}

		activeIconColor = normalIconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), normalIconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(normalIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(normalIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(normalIconColor);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Checks the submenu entry that matches the saved shuffle mode and repeat mode, so the
		// radio state follows the preferences instead of the last tap.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}
				menuItem = submenu.findItem(repeatModeId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// success false routes the item to the superclass after local handling, which applies to
		// both shuffle choices and any unknown id.
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent intent;

		boolean success = true;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				success = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				success = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item goes to the superclass
				// instead.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					success = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					success = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					success = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				String message = "";
				// A prepared service supplies the now-playing title, plus the stream address for
				// remote items, for example the "listening to" text for the title followed by a
				// space and the URI. Otherwise the playlist's current item is described, and the
				// app label is the last fallback.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";	// separate title from web address
						}
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist, so
				// refreshPlaylistAdapter can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				success = false;
				break;
		}

		if (!success)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds "title (artist, album, year)" with only the present parts. For example title "T",
	 * artist "A" and year "Y" give "T (A, Y)", and album and year alone give "T (B, Y)". Remote
	 * items get a space and the URI appended. Without a title the URI alone is used; the result is
	 * always wrapped in the "listening to" string.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				message = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					message = title + " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
						{
							message += ", " + album;
						}
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							message += album;
							if (hasYear)
							{
								message += ", " + year;
							}
						}
						else if (hasYear)
						{
							message += year;
						}
					}
					message += ")";
				}

				if (item.isRemote())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += item.uri;
				}
			}
			else
			{
				String source = item.uri;
				if (source != null && source.length() > 0)
				{
					message = item.uri;
				}
			}
		}

		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * May be called from task callbacks off the UI thread, so the dialog work is posted to the
	 * main-thread handler. The task and pending item are cleared at once, so cancelling dialog 3
	 * afterwards finds no task to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String message;

					// Metadata is compared by reference with the empty instance; only real results
					// produce the stream status lines.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String property = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0)
						{
							// The stream's current song is shown below the item title, separated
							// by a blank line.
							trackInfoTitle = trackInfoTitle + property + property + metadata.getSongTitle();
						}

						// A nonzero online flag picks the online status line; the remaining lines
						// insert current, unique, peak and maximum listener counts and the
						// bitrate.
						message = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + property +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						message = "";
					}
					trackInfoShoutcast = message;

					// Streams have no artist, album or year here, so those rows are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * True only for a non-null URI that differs from the last one whose fetch failed; a null URI
	 * counts as known-bad.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Gives the manager an empty playlist shell with the same path and modes through its static
	 * current playlist, then starts the EXPAND action with the resource arrays and file name. The
	 * manager saves after expanding, and the result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501660_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio501660/playlist_939981_647135_501660";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio501660_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501660_track_files);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501660_track_titles);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501660_track_descriptions);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501660_track_types);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501660_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved name wins; the playlist, then the service, then OFF are used only if no
		// preferences object is available. valueOf throws for a stored name that is not a
		// RepeatMode constant.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private SharedPreferences getAudioPrefs()
	{
		// A named, private preferences file holds the shuffle and repeat modes; playback positions
		// go to the per-activity preferences instead.
		return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, shuffling each when
	 * turning shuffle on. The service copy is reshuffled only if its order differs from ours, so a
	 * shared or identical playlist is not shuffled twice. The mode is then saved with a
	 * synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// Without a local playlist, the service playlist is always reshuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service and the local playlist both get the mode, so whichever one drives the next
		// track change obeys it.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int iconColor;
			// SEQUENTIAL, and any unmatched value, gets the shuffle icon in the active color;
			// SHUFFLE keeps the current icon in the normal color.
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = activeIconColor;
					break;

				case SHUFFLE:
					iconColor = normalIconColor;
					break;
			}

			shuffleIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int iconColor;
			// OFF uses the plain repeat icon in the active color; ONE_TRACK and ALL_TRACKS use the
			// normal color, with a separate icon for one track.
			switch (repeatMode)
			{
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = activeIconColor;
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = normalIconColor;
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = normalIconColor;
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					break;
			}

			repeatIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, which lets callers pass null when no toast is
		// wanted.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String display)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(display);
		}
	}

	private void setTotalTimeText(String display)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(display);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even if the view is missing, so saved state and the no-track
		// checks still see the latest title.
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both sides exist and the service holds a playlist that isSameAs this one;
		// receivers and controls use it to ignore other playlists.
		return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony; only an explicit PHONE_TYPE_NONE
		// disables ringtone options.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpin()
	{
		// With a menu item the spin starts now and no flag is kept; without one the flag is set so
		// onCreateOptionsMenu starts it later.
		boolean shouldSpin = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			shouldSpin = false;
		}
		refreshSpinning = shouldSpin;
	}

	private void stopRefreshSpin()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing and on this playlist; playback of another playlist leaves
		// the play button visible.
		boolean hidePlay = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(hidePlay ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(hidePlay ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;

			int id = view.getId();
			// Play hands this playlist to the service and starts at its current index, or 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next drive the service when it plays this playlist. Otherwise they only
				// move the local current index and redraw the rows, and without a playlist they
				// show an error.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes, showing a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, and is stored as 0; refreshPlaylistAdapter
			// reads "listIndex" to scroll back.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Player state and current track are stored only when a playlist exists; the
					// commit is synchronous.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid playlist index. Live streams are refused, and so
	 * is a ringtone on a device without telephony. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the RingtoneManager type, and reports back on the actions registered
	 * for SetRingtoneReceiver.
	 */
	private void setSoundFromPlaylist(int position, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, and callers pass
	 * only those three.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * Sets the index on this playlist, then plays only when the adapter has an item at that row
	 * and the service is connected; otherwise only the index moves. The service gets this playlist
	 * and a PLAY intent with the index, and is bound again with the same intent if the binding was
	 * lost.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Get the track info
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false); // prevents resuming previous track in service

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the title view makes refreshPlaybackUi look it up again and rewrite the
			// now-playing title.
			titleView = null;
			if (!playerBound)
			{
				playerBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void refreshPlaybackUi()
	{
		// If the audio is currently playing, start displaying the progress
		// and show the on screen controls.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seekbar is looked up on every call. When the service plays this playlist, the
		// seekbar is enabled, sized to the duration and kept current by progressUpdater. Otherwise
		// the controls reset to idle with 0:00 times and the no-track title.
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when no title view is cached or the text is
					// missing or the no-track placeholder, so an error or newer now-playing text
					// is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String message;
					if (position != -1)
					{
						seekBar.setProgress(position);
						message = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						message = "0:00";
					}
					setCurrentTimeText(message);

					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					message = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(message);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBarParam, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist; programmatic progress
						// updates do not loop back into seekTo.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarParam)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBarParam)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.action.SAVE", null, this, Audio501660_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501660_playlist.json");
		Audio501660_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
	 * maxAge is meant not to load.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.action.LOAD", null, this, Audio501660_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501660_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void stopTimeBlink()
	{
		// Does nothing until the time view has been resolved, which keeps the label from being
		// forced visible before the controls exist.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);	// Make sure our current playback position is visible.
		}
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once with this activity as row, click and context-menu listener;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio501660);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the scroll position saved by savePlaybackState, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If the user selected a track to autoplay, play that track now
		if (playlist != null && audioService != null)
		{
			// An explicit track from the launch intent wins over the generic pending autoplay of
			// track 0.
			if (autoPlayTrack >= 0)
			{
				boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay happens only when the service is stopped, or paused on another playlist.
				// A pause on this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
				{
					// Returns early so pendingAutoPlay is not reset when nothing was requested.
					return;
				}
				boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	// Audio
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service is playing this playlist. State changes switch
		 * the controls between playing, paused (blinking time), stopped and preparing, and every
		 * state change redraws the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore events for other playlists
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action))
			{
				String playState = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

				// valueOf requires the extra to name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playState);
				switch (state)
				{
					case Playing:
						// A full refresh also restarts the one-second progress poll.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTimeBlink();

						// A real title is cleared on stop, while the no-track placeholder is left
						// as is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					default:
						break;
				}

				// Update the list adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only while a seekbar is cached.
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; text arriving after a stop clears a
				// shown title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");

				// Display error message in player
				if (errorString != null)
				{
					setTrackTitle(errorString);
				}
			}
		}
	}

	// Audio cache
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Playlists
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies playlist-manager results. Whether the service counts as using this playlist is
		 * computed before the field is replaced, comparing against the old playlist, and a service
		 * with no playlist counts as ours. A load failure triggers an expansion, and an expansion
		 * error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playingThisPlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio501660_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist takes the saved shuffle and repeat modes rather than
					// whatever was stored in the file.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					matchPlaylists(playlist);
					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saving right after load writes the modes applied above back to the file.
					savePlaylist();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}

					}
				}
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Load failed, so launch expansion.
				expandPlaylist();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingThisPlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio501660_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					matchPlaylists(playlist);
					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// After an expansion the file was already saved by the manager, so no
					// savePlaylist call follows here.
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpin();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501660.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf requires the status extra to name a PlaylistStatus constant; only an
					// expansion error changes the UI.
					PlaylistStatus result = PlaylistStatus.valueOf(statusString);
					switch (result)
					{
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}

		/**
		 * Moves the service onto newPlaylist while keeping its current track. If the service's
		 * playlist differs from ours and is not the same playlist, the service is left alone.
		 * Otherwise the current track's index is found in the new list, first through the
		 * service's own index, then by item, then by URI. For example, a service index of -1 with
		 * its current URI at row 5 gives index 5. The service's state is then copied in.
		 */
		private void matchPlaylists(Playlist newPlaylist)
		{
			if (audioService == null || newPlaylist == null)
			{
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Find the index of the track the service is playing in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index still -1 after all lookups leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles info results for non-stream tracks; the TrackInfo is not used, so the dialog shows
	 * the item's title and description with empty metadata.
	 */
	private class MetadataCallback implements DialogCallback
	{
		private Audio501660 activity;
		private AudioItem item;

		MetadataCallback(Audio501660 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			activity.showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Receives stream metadata. An error records the URI as lastBadHtml, so the next request for
	 * that stream skips the fetch, and the dialog still opens with empty metadata.
	 */
	private class StreamInfoCallback implements StreamInfoTask.ResultListener
	{
		private Audio501660 activity;
		private AudioItem item;

		StreamInfoCallback(Audio501660 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onResult(TrackMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public void onError(String html, int code)
		{
			activity.lastBadHtml = item.uri;
			activity.showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Posted when an asset cannot be opened, so the info dialog still opens with empty metadata.
	 */
	private class TrackInfoFailureRunnable implements Runnable
	{
		private Audio501660 activity;
		private AudioItem item;

		TrackInfoFailureRunnable(Audio501660 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Removes the progress dialog (id 3) from a posted callback.
	 */
	private class DismissDialogRunnable implements Runnable
	{
		private Audio501660 activity;

		DismissDialogRunnable(Audio501660 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
		}
	}

	/**
	 * Reconciles cache entries with this playlist off the UI thread and reports whether any row
	 * changed. The activity field must be assigned before execute, because doInBackground reads it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio501660 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// fileExists below is false whenever no network is available, so such a run unpins
				// every pinned entry and resets DOWNLOADED entries to NONE even if their files are
				// on disk.
				boolean hasNetwork = NetworkUtils.isAvailable();
				boolean unmeteredNetwork = NetworkUtils.isWifiConnected();
				CacheItem cacheItem;

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as current,
					// so no track matches it.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int trackNum = 0; trackNum < trackCount; trackNum++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(trackNum);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.containsEntry(uri))
							{
								cacheItem = activity.cacheService.getCacheItem(uri);
								// Pinned entries whose file is not found are unpinned; DOWNLOADED
								// entries are pinned when the file is found and reset to NONE
								// otherwise.
								if (cacheItem.pinned)
								{
									// pinned
									boolean fileExists = hasNetwork && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!fileExists)
									{
										activity.cacheService.setPinned(uri, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = hasNetwork && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (fileExists)
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// On an unmetered network a QUEUED entry is downloaded if it is
								// downloadable and not a live stream. In every other case, PLAYING
								// or STREAMING entries that are not the current track drop to
								// STOPPED. For example, on Wi-Fi a QUEUED entry starts
								// downloading, while on a mobile network it stays queued.
								if (!unmeteredNetwork || state != CacheItem.CacheState.QUEUED)
								{
									// reset playing items that aren't the current track
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem))
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
								else if (!item.isDownloadable()
										|| item.type.isLiveStream())
								{
									// nothing to download for this queued item
								}
								else
								{
									// starts downloading the queued item
									activity.cacheService.download(item.uri);
								}
							}

							if (playingThisPlaylist && isCurrentItem)
							{
								// update current item's state
								if (activity.audioService.isPlaying())
								{
									// The current track's cache status follows the service:
									// STREAMING or PLAYING while playing, PAUSED while paused, and
									// unchanged when stopped.
									activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									needsRefresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service only pinning and download state are reconciled;
					// play states are left alone.
					int trackCount = activity.playlist.size();
					for (int trackNum = 0; trackNum < trackCount; trackNum++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(trackNum);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.containsEntry(uri))
							{
								cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// pinned
									boolean fileExists = hasNetwork && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!fileExists)
									{
										activity.cacheService.setPinned(uri, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = hasNetwork && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (fileExists)
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			// The result is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean result = (Boolean) object;
			// The rows are redrawn only when something changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
