/*
 * Shows one playlist in a RecyclerView with a transport bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives a bound AudioService through direct calls and action intents. The
 * playlist is either built at once from resource arrays or, when expandable, obtained from
 * Audio501652_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers; onStop saves, unbinds and unregisters them, dropping cached view references. Row
 * context menus open a two-stage track-info dialog, share a track, or set a ringtone through a
 * permission chain that ends in SetRingtoneService. The `playlist`, `audioService` and
 * pendingType/pendingTrack fields are the state these paths share.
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
import android.graphics.Color;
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

@SuppressWarnings("unused")
public class Audio501652 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Resource id of the app label, -1 until onCreate looks it up with AppLabels; used to build
	 * the default "listening to" share text when no track text is available.
	 */
	int appLabelId = -1;
	private static boolean enabled = true;
	/**
	 * pendingType and pendingTrack hold one ringtone request while a rationale dialog, the system
	 * permission prompt or the write-settings screen is open. Type 1 is ringtone, 2 notification
	 * sound and 3 alarm; -1 in both means nothing is pending, and every outcome path resets them
	 * to -1.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	@SuppressWarnings("FieldCanBeLocal")
	private LocalBroadcastManager broadcastManager;

	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position from it.
	 */
	private View trackInfoView;
	
	/**
	 * Set from the swatch's bottom-line colour in onToolbarSwatchReady and painted on the
	 * music_controls background.
	 */
	private int toolbarColor;
	/**
	 * normalColor tints controls in their normal state and activeColor (derived from it through
	 * the toolbar theme) tints the dimmed shuffle and repeat states; both start as a translucent
	 * white (alpha 0xDF) until applyToolbarColor recomputes them.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int activeColor = 0xDFFFFFFF;
	
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called; onStart checks both to avoid binding twice and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * null field means "not registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * These four flags gate which context-menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * Read by onCreateOptionsMenu: true keeps the share item in the action bar, false removes it
	 * from the menu.
	 */
	private boolean shareVisible = true;
	
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Flipped on each blinker tick so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the main thread, so runnables posted to it from task callbacks run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once per second: it writes the position into the seek bar and current-time
	 * label, then reposts itself only while the service is still playing, so the loop ends by
	 * itself on pause or stop. refreshPlayerUi starts it. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);  // update seek bar every second
				}
			}
		}
	};
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved in
	 * instance state and compared with the no_track string to decide whether new text may
	 * overwrite it.
	 */
	private String statusText;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection on connect; the cache context-menu actions and CacheSyncTask fall
	 * back to intents or skip work while it is null.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Track-info dialog contents: filled by the metadata callbacks or setTrackInfo, shown by
	 * onPrepareDialog for dialog 2 and carried across recreation through the instance-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result arrives.
	 */
	MetadataTask loadTask;
	/**
	 * URI of the last live stream whose metadata lookup produced no result; isNotLastBad uses it
	 * to skip querying that stream again. Written from the task's result callback.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched behind progress dialog 3; non-null means a fetch is
	 * pending, and it is saved as a Parcelable so a recreated activity resumes the wait.
	 */
	AudioItem gettingTrackInfoItem;

	private Playlist playlist;
	
	/**
	 * Set true when a non-configuration instance is retained and back to false in onPause.
	 */
	private boolean retained;

	/**
	 * True when the track resources describe a playlist that the playlist manager must expand;
	 * controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;

	private int lastRotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once,
	 * either when the service connects or when the list view is refreshed with a bound service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * Refresh menu item whose action view is expanded as a progress indicator while the playlist
	 * is expanding; null when the menu has not been built or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefresh runs before the menu exists, so onCreateOptionsMenu can start the
	 * progress display later; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader pendingAction;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio501652_activity_title);
		// The music controls are inflated from a stub first, because every findViewById for play,
		// pause, seek bar and the time labels below and in later methods relies on that layout
		// being present.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		// Button fields are only looked up while still null, so views cached earlier are reused.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1)
			appLabelId = AppLabels.getLabelId(this);
		boolean trackInfoPending;
		// Restores track-info and refresh state. trackInfoPending becomes true if the info dialog
		// was showing or a metadata fetch was underway; that later changes the playlist load age.
		// The "LastBad7Html" key must match the one written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is not already loading or expanding, this decides the playlist source
		// now; otherwise a running manager operation will deliver the playlist by broadcast.
		if (!Audio501652_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio501652_track_types,
				R.array.Audio501652_track_files);
			// An expandable playlist is requested from the manager. Max age is one day (24 × 60 ×
			// 60 × 1000 = 86,400,000 ms) on a normal start, but 0 when the track-info dialog was
			// showing or pending. Example: showingTrackInfo false and no pending item gives
			// 86,400,000.
			if (playlistExpandable)
			{
				needRefresh = true;
				// Saved playlist may be up to one day old.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built straight from the four parallel resource arrays with
				// the stored shuffle and repeat modes, then shown right away without a manager
				// round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio501652/playlist_939981_647135_501652";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio501652_track_files,
					R.array.Audio501652_track_titles,
					R.array.Audio501652_track_descriptions,
					R.array.Audio501652_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh create; after recreation the restored
			// PlaylistIsExpandable value is kept.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio501652_track_types,
					R.array.Audio501652_track_files);
			}
			// An expansion already running in the manager gets its progress display started;
			// startRefresh defers this if the menu is not built yet.
			if (Audio501652_PlaylistManager.isExpanding(this))
				startRefresh();
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// White means "no header colour", so applyToolbarColor takes the control colours from the
		// toolbar theme.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Always show the Share button in the action bar.
		MenuInflater inflater = getMenuInflater();
		// The share item is shown as an action with its own icon when shareVisible is set,
		// otherwise removed.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible)
		{
			// UI settings set visibility of share menu item.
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
			// UI settings hide share menu item.
			menu.removeItem(R.id.share);
		}
	    // Only expandable playlists keep the refresh item. If startRefresh ran before the menu
	    // existed, progressWhenReady makes it run again now that refreshMenuItem is set.
	    if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null)
			{
				int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem mode = shuffleMenu.findItem(menuItemId);
				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the OFF entry, so a mode not listed in the switch still checks
				// something.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem mode = repeatMenu.findItem(menuItemId);
				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only cases that set handled are reported as consumed here; the shuffle cases leave it
		// false, so the superclass is also consulted and its answer returned.
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
		    // Saves the list scroll position before a manual refresh, then asks the manager to
		    // expand the playlist again from resources.
		    savePosition();
		    expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			{
				// Share text is chosen in order: the service's now-playing text (plus the URI for
				// remote items) when the service is prepared; else the local list's current item;
				// else a default naming the app. Example: now playing "Song", remote URI u gives
				// the listening_to text for "Song", then a space and u.
				String listeningText = "";
				if (audioService != null &&
					audioService.isPrepared())
				{
					String name = audioService.getNowPlayingText();
					if (name != null &&
						name.length() > 0 &&
						!name.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to, name);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null &&
						item2.isRemote())
					{
						if (listeningText.length() > 0)
							listeningText += " ";
						listeningText += item2.uri;
					}
				}
				else if (playlist != null &&
			        playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningText = getListeningText(audioItem);
				}
				if (listeningText.length() == 0)
				{
					// Get the default text.
					listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.stop:
			// Stop goes to the service as an intent carrying its stop action and aimed at the
			// service's own class.
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}
	
	/**
	 * SEQUENTIAL is drawn with the dimmed activeColor and SHUFFLE with normalColor; the SHUFFLE
	 * branch only changes the tint and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
            switch (shuffleMode)
            {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
            case SHUFFLE:
                shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to both the local playlist and the service's playlist, refreshes the icon,
	 * stores the mode name under PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is shuffled again only if its order differs from the local list
				// just shuffled; when both fields hold the same object, hasSameOrder keeps it from
				// being shuffled twice.
				if (playlist != null ?
					!servicePlaylist.hasSameOrder(playlist) :
					true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored as the enum name, so getShuffleMode can read it back with valueOf; commit
				// writes synchronously before returning.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null &&
			message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * OFF is dimmed with activeColor, ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain
	 * icon in normalColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The next setColorFilter call replaces this filter, so ALL_TRACKS ends up tinted
                // with normalColor.
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, redraws the icon, persists the enum
	 * name under REPEAT_MODE and optionally toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null &&
			message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back-button dismissal goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored; otherwise the shared toast is created on first use
		// and its text replaced.
		if (message != null &&
			message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean canWriteSettings()
	{
		// From API 23 (M) changing system sounds needs an explicit write-settings grant; earlier
		// versions have no such check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isPhoneDevice()
	{
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device that
		// cannot take a ringtone.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Records the request, then asks for storage permission if needed, with a rationale dialog
	 * first when the platform suggests one. The permission request code is the type itself (1 to
	 * 3), which onRequestPermissionsResult maps back to a ringtone type. With permission already
	 * granted the sound is set at once and the pending state cleared.
	 */
	private void requestSetRingtone(final int type, int track)
	{
		pendingType = type;
		pendingTrack = track;
		int permissionCheck = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio501652.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
				return;
			}
		}
		// Permission has already been granted.
		switch (type)
		{
		case 1:
			setRingtone(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(track, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}
	
	/**
	 * Asks the user before opening the system write-settings screen for this package with request
	 * code 50; onActivityResult continues the request from pendingType and pendingTrack when the
	 * screen returns.
	 */
	private void requestWriteSettings(final int type, int track)
	{
		pendingType = type;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
							Uri.parse("package:com.r.n.b.musik.hip.hop"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			});
	}
	
	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
	 * remote items and wraps the result in listening_to. Example: title "A", album "B", year
	 * "1999", no artist gives "A (B, 1999)". Without a title the URI alone is used; with neither,
	 * an empty string is formatted.
	 */
	private String getListeningText(
		AudioItem item)
	{
		String listeningToText = "";
		if (item != null &&
			item.title != null &&
			item.title.length() > 0)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			String titleText = title;
			if (hasAlbum || hasArtist || hasYear)
			{
				titleText = title + " (";
				if (hasAlbum)
				{
					titleText += album;
					if (hasArtist)
						titleText += ", " + artist;
					if (hasYear)
						titleText += ", " + year;
				}
				else if (hasArtist)
				{
					titleText += artist;
					if (hasYear)
						titleText += ", " + year;
				}
				else if (hasYear)
				{
					titleText += year;
				}
				titleText += ")";
			}
			listeningToText = titleText;
			if (item.isRemote())
			{
				if (listeningToText.length() > 0)
					listeningToText += " ";
				listeningToText += item.uri;
			}
		}
		else if (item != null &&
			item.uri != null &&
			item.uri.length() > 0)
		{
			listeningToText = item.uri;
		}
		return getString(R.string.listening_to, listeningToText);
	}
	
	private void applyToolbarColor(int headerColor)
	{
		// A white header means the primary colour of the toolbar theme is used; if no toolbar
		// theme exists, normalColor keeps its previous value.
		if (headerColor == Color.WHITE)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				Context wrapper = ThemeUtils.obtainTheme(this, toolbarThemeId);
				normalColor = ThemeUtils.getPrimaryColor(wrapper);
			}
		}
		else
		{
			normalColor = headerColor;
		}
        // activeColor defaults to normalColor and is replaced by the theme's inactive variant of
        // it when a toolbar theme is available.
        activeColor = normalColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			Context wrapper = ThemeUtils.obtainTheme(this, toolbarThemeId);
			activeColor = ThemeUtils.getInactiveColor(wrapper, normalColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalColor);
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		// Request codes 1 to 3 come from requestSetRingtone. An empty grantResults array (an
		// interrupted request) is treated as a refusal. Pending state is cleared after every code,
		// including codes passed to the superclass.
		switch (requestCode)
		{
		case 1: // Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Notification
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Alarm
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}
	
	/**
	 * Checks in turn that external storage is mounted, the playlist exists, the index gives an
	 * item, the item is not a live stream and, for ringtones, that the device is a phone; each
	 * failure shows its own toast. On success the item, playlist folder and RingtoneManager type
	 * go to SetRingtoneService.
	 */
	private void setRingtone(
		int track,
		int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem selected = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(track))
					selected = playlist.getItem(track);
				if (selected != null)
				{
					if (!selected.type.isLiveStream())
                    {
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", selected);
							setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * item ids carry the row index, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(
		ContextMenu menu,
		int index)
	{
		if (playlist != null &&
			playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        // The item id is the row index set in onCreateItemContextMenu; -1 goes to the superclass
        // unchanged.
        int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		if (groupId == 6)
		{
			// Track info
	        if (playlist != null)
	        {
	        	AudioItem audioItem = playlist.getItem(index);
	        	if (audioItem != null)
	        	{
	        		audioItem.type.isLiveStream();
					// Showing dialog 3 makes onPrepareDialog start the metadata fetch for this
					// item; the item must be stored first because that method reads it from the
					// field.
					gettingTrackInfoItem = audioItem;
					//noinspection deprecation
					showDialog(3);
	        	}
	        }
	        return true;
		}

		AudioItem audioItem;
		Intent intent;
	    switch (groupId)
        {
        case 1: // Ringtone
            // Each sound type goes through requestSetRingtone when settings can be written,
            // otherwise through requestWriteSettings, which comes back via request code 50.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestSetRingtone(1, index);
                    return true;
                }
                else
                {
                    requestWriteSettings(1, index);
                    return true;
                }
            }
            return true;

        case 2: // Notification sound
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestSetRingtone(2, index);
                    return true;
                }
                else
                {
                    requestWriteSettings(2, index);
                    return true;
                }
            }
            return true;

        case 3: // Alarm sound
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestSetRingtone(3, index);
                    return true;
                }
                else
                {
                    requestWriteSettings(3, index);
                    return true;
                }
            }
            return true;

		case 4: // Share
			// The share path reuses getListeningText, falling back to the app-label text when it
			// is empty.
			if (shareEnabled)
			{
				intent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String listeningToText = getListeningText(audioItem);
						if (listeningToText.length() == 0)
							listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					}
					else
					{
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			return true;
		
		case 11: // Download and play
            // Download and play applies only to downloadable, non-live items. The PLAY intent
            // carries track index, player type, playlist id, manager prefix, optional title and a
            // PendingIntent that reloads the saved playlist JSON, so the service can rebuild the
            // list when the download finishes.
            if (playlist != null &&
                (audioItem = playlist.getItem(index)) != null &&
                audioItem.isDownloadable() &&
                !audioItem.type.isLiveStream())
            {
                // Fresh request codes from IdGenerator keep these PendingIntents distinct;
                // PendingIntents with equal intents and the same request code would be shared by
                // the system.
                int requestCode = IdGenerator.next(); // Also used as PendingIntent id
                Playlist currentPlaylist = playlist;
                String name = audioItem.title;
                Intent autoplayIntent = new Intent(
                    "com.r.n.b.musik.hip.hop.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
                autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
                autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                {
                    autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio501652_PlaylistManager.getPrefix());
                if (name != null && !name.isEmpty())
                    autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", name);
                Intent loadIntent = Audio501652_PlaylistManager.createLoadIntent(this,
                    "Audio501652_playlist.json");
                autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this,
                    requestCode,
                    autoplayIntent,
                    0);
                if (pendingIntent != null)
                {
                    // The bound cache service receives the autoplay PendingIntent directly;
                    // otherwise the same request is sent as a DOWNLOAD intent with AUTOPLAY true.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioItem.uri,
                            false,
                            true, // Autoplay when the download completes
                            pendingIntent);
                    }
                    else
                    {
                        // Service is not bound; start the download with an intent.
                        intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            else
            {
                return true;
            }
            break;
		
		case 12: // Queue download
	        // Queuing uses the same downloadable, non-live check but no autoplay intent, falling
	        // back to a DOWNLOAD intent with AUTOPLAY false when the cache service is not bound.
	        if (playlist != null &&
                (audioItem = playlist.getItem(index)) != null &&
	        	audioItem.isDownloadable() &&
	        	!audioItem.type.isLiveStream())
	        {
	            if (audioCacheService != null)
	            {
	                audioCacheService.download(audioItem.uri);
	                return true;
	            }
	            else
	            {
	                // Service is not bound; queue the download with an intent.
	                intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
	                    null,
	                    getApplicationContext(),
	                    AudioCacheService.class);
	                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
	                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
	                startService(intent);
	                return true;
	            }
	        }
	        return true;
		
		case 13: // Remove from cache
	        // Removing from the cache needs the bound cache service; without it nothing happens.
	        if (playlist != null &&
                audioCacheService != null &&
	        	(audioItem = playlist.getItem(index)) != null)
	        {
	            audioCacheService.deleteCachedFile(audioItem.uri);
                return true;
	        }
	        return true;

		case 14:
		case 15: // Play
			// Both play entries share playTrack; the break leads to the analytics getters and a
			// true return below.
			playTrack(index);
			break;

		case 16: // Pause
			// Pause and Stop act only when the chosen row is the service's current track on the
			// same list. startIndex and auto-resume are reset before the intent is sent.
			if (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index))
			{
				// Acts on the service directly, since its current track is this row on this list;
				// the intent then pauses through the service's own action.
				audioService.startIndex = 0;
                audioService.setAutoResume(false);
				intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
				return true;
			}
			return true;

		case 17: // Stop
			if (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index))
			{
				audioService.startIndex = 0;
                audioService.setAutoResume(false);
				intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
				return true;
			}
			return true;

		case 18: // Rewind to start
			// Rewind seeks the service to 0 when this row is the one playing on the same list; in
			// every case the cache service, when bound, stores progress 0 for the row's URI. The
			// list is redrawn only if something changed.
			if (audioService != null &&
				playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
    				audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
    					audioCacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;

		case 19: // Delete cached file
	        // Deletion goes through the bound cache service or, without one, a DELETE intent for
	        // the item's URI.
	        if (playlist != null &&
	        	(audioItem = playlist.getItem(index)) != null)
	        {
	            if (audioCacheService != null)
	            {
	                audioCacheService.deleteCachedFile(audioItem.uri);
                    return true;
	            }
	            else
	            {
	                // Service is not bound; delete with an intent.
	                intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
	                    null,
	                    getApplicationContext(),
	                    AudioCacheService.class);
	                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
	                startService(intent);
                    return true;
	            }
	        }
	        return true;

        default:
            return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();		
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2: // Track info
			// Dialog 2 shows the collected track info; its OK button and cancel both clear
			// showingTrackInfo so a recreated activity does not reopen it.
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int id)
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
			break;

		case 3: // Getting track info
			{
				// Dialog 3 is an indeterminate wait while metadata loads. Cancelling it stops the
				// task and removes the dialog, so the next showDialog(3) builds a fresh one and
				// onPrepareDialog starts a new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (loadTask != null)
							{
								loadTask.cancel(true);
								loadTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
				dialog = progressDialog;
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		// A metadata task still running is cancelled so it cannot post dialogs to a destroyed
		// activity.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts the service with its START action and player type 0; serviceBinding
		// blocks a second bind before onServiceConnected arrives.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
            Intent serviceIntent = new Intent(
                "com.r.n.b.musik.hip.hop.audio.action.START",
                null,
                this,
                AudioService.class);
            serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, so calling onStart again
		// cannot register a duplicate; onStop pairs each with an unregister.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
    	}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Draws the disconnected state until onServiceConnected calls this again with a service.
		refreshPlayerUi();
	}

	@Override
    protected void onStop()
	{
	    super.onStop();
	    
	    // An expandable playlist is saved on the way out unless the manager is already saving or
	    // expanding it.
	    if (playlistExpandable &&
			!Audio501652_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
	    // Unbinding also covers a bind still in progress, since bindService was already called for
	    // it.
	    if (serviceBound || serviceBinding)
	    {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
	    }
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopBlink();
		// View references are dropped so the next setTrackTitle and refreshPlayerUi look the views
		// up again.
		titleView = null;	
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the activity the manager's stored status decides the next step: EXPANDED
		// triggers a new expansion, SAVED reloads the saved list with a one-day age limit, and any
		// other status changes nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio501652_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Saved playlist may be up to one day old.
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and the playlist's player state and current track each
		// time the activity leaves the foreground.
		savePosition();
		retained = false;
	}
	
	@Override
	protected void onToolbarSwatchReady(
		int headerBottomLineColor,
		int headerColor)
	{
		// A white bottom-line colour leaves the controls background unchanged; the header colour
		// is applied to the controls either way.
		if (headerBottomLineColor != Color.WHITE)
		{
			toolbarColor = headerBottomLineColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(headerColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2: // Track info
			// Each of the five sections (artist, album, year, stream stats, description) shows its
			// heading, divider and text only when its value is non-empty, and hides all three
			// otherwise. The title falls back to track_has_no_title.
			if (showingTrackInfo &&
				trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its text;
							// scrolling earlier would have no content height to scroll within.
							scrollView.post(
								new Runnable()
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // Getting track info
			// Starts the fetch for the item chosen in the context menu. Live streams use
			// StreamInfoTask unless this URI failed last time, in which case empty metadata is
			// shown at once. Other items use AssetMetadataTask or FileInfoTask with a shared
			// DialogCallback.
			if (gettingTrackInfoItem != null)
			{
				final AudioItem item = gettingTrackInfoItem;
				if (item.type.isLiveStream())
				{
					if (isNotLastBad(item.uri))
					{
						// Start loading the stream metadata
						gettingTrackInfoItem = item;
						// An error and a null result end the same way: the URI is remembered as
						// bad and the info dialog still opens, with only what the item itself
						// knows.
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onError(String html, int code)
							{
								onResult(null);
							}

							@Override
							public void onResult(TrackMetadata result)
							{
								if (result == null)
									lastBadHtml = item.uri;
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						loadTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					DialogCallback listener = new DialogCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// No tags read: none are shown.
							final TrackInfo tags = info != null ? info : new TrackInfo();
							// Loading state is cleared in the callback, but the dialog swap is
							// posted to the handler so it happens on the UI thread.
							gettingTrackInfoItem = null;
							loadTask = null;
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									// The title tag wins only when non-empty; otherwise the item's
									// own title is kept. The stream section is blanked so it stays
									// hidden for files.
									trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						loadTask = task;
						try
						{
							String path = item.uri;
							// Asset paths are resolved against the playlist folder, or
							// Playlist.ASSET_FOLDER without a playlist; an empty folder leaves the
							// bare URI. Example: folder "f" and URI "t.mp3" give "f/t.mp3".
							String directory = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							if (directory != null && !"".equals(directory))
							{
								path = directory + "/" + path;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the wait dialog is still replaced by
							// the info dialog, filled from the item alone.
							e.printStackTrace();
							loadTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								// Show what the item itself knows about the track.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(listener);
						loadTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, for example after a fetch finished before recreation, the
				// stale wait dialog is simply removed.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			break;
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file, apart from the
		// activity-private file used by savePosition and refreshPlaylistView.
		return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		// The stored name is converted with valueOf, which throws IllegalArgumentException for a
		// name that is not a RepeatMode constant. With nothing stored, "OFF" gives OFF; the
		// playlist and service fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = preferences != null ?
			Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default under PLAYLIST_MODE.
		Playlist.ShuffleMode shuffleMode = preferences != null ?
			Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * On connect this takes the service from the binder, redraws the player and restarts blinking
	 * if our list is paused. It then reconciles playlists: a service already playing the same list
	 * becomes the one used here, and a service with no list receives ours. Finally it runs any
	 * pending auto-play and refreshes both mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
            ServiceBinder binder = (ServiceBinder)service;
			// serviceReference may yield null, which is why every later use of audioService here
			// is null-checked.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null &&
				isPlaylistActive() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

		    if (playlist != null && audioService != null)
		    {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a different, non-empty playlist is left alone, so whatever it
				// plays keeps playing.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the playlist object the service is already playing.
						playlist = servicePlaylist;
						// Reset in the same way on every path that hands a playlist to the
						// service.
						audioService.startIndex = 0;
				        audioService.setAutoResume(false);

				        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				        if (adapter != null)
				            adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Nothing was retrieved from the service, so hand it this playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
                    audioService.setAutoResume(false);
				}
		        // The requested track plays only if the service is stopped, or paused on another
		        // list, so a track paused on this list is not restarted; the request is consumed
		        // either way.
		        if (autoPlayTrack >= 0)
		        {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
					{
						playTrack(autoPlayTrack);
					}
		       	   	autoPlayTrack = -1;
					autoPlayFirst = false;
		        }
		        else if (autoPlayFirst)
		        {
		       	   	playTrack(0);
					autoPlayFirst = false;
				}
		    }
	        updateShuffleIcon(getShuffleMode());
	        updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
    
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The cache service gets a cache file selected, and the activity's own cache file name
			// is passed to loadIfNotFound.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio501652_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			pendingAction = null;
		}
	};
	/**
	 * Each tick toggles the current-time label's visibility; stopBlink stops the timer and forces
	 * the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(
						blinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another list's playback does not drive these controls.
			if (!isPlaylistActive())
				return;
			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the state extra is not a
				// PlaybackState name, so the service must send exact enum names.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// Stopped re-finds the seek bar if needed, resets time and buttons, and blanks
					// a custom status while leaving the no_track text in place.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopBlink();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each row's displayed state matches
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While the service is stopped and a custom status is
				// shown, new text is replaced by an empty title.
				String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				if (text == null ||
					text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// If audio service is in Stopped state and status is not
					// "No track", don't show the new status.
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action) &&
				"com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
    			// Computed before the field is replaced: the service counts as ours if it has no
    			// playlist or is playing the list being replaced.
    			boolean playlistActive =
    				audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));
    			Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list gets the stored modes, is merged with the service state, shown,
				// and saved again; the service receives it only if it was playing the old list.
				Playlist managerPlaylist = Audio501652_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
    			{
        			playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    				mergeManagerPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
		            if (playlistActive)
		        	{
		        		audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                    refreshPlayerUi();
    				if (audioService != null &&
        				isPlaylistActive() &&
        				audioService.getState() == AudioService.PlaybackState.Paused)
        			{
        				if (blinker != null)
        					blinker.start();
        			}
    			}
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the playlist is rebuilt from resources through the
				// manager.
				expandPlaylist();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
    			// Same adoption as PLAYLIST_LOADED without the explicit save, since expandPlaylist
    			// asks the manager to save after expanding; the refresh progress stops here.
    			boolean playlistActive =
    				audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));
    			Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio501652_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
    			{
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    				mergeManagerPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistActive)
		        	{
		        		audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
    			}
				stopRefresh();
			}
			else if (!"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING ends the refresh progress; save and load errors leave the
				// UI as it is.
				String statusName = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
		
		/**
		 * Called after the playlist field already holds the new list. When the service list
		 * differs from it but is the same list, the current track is carried over: the service
		 * list's index is reused if it still points at the service's current item, else the item
		 * is searched in the new list, then its URI. The service's player state is copied and the
		 * new list handed to the service.
		 */
		private void mergeManagerPlaylist(
			Playlist managerPlaylist)
		{
			if (audioService != null &&
        		managerPlaylist != null)
			{
                Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
    			{
					Playlist.checkState();
					if (!servicePlaylist.isEqualTo(playlist))
					{
						if (!servicePlaylist.isSameAs(managerPlaylist))
							return;
						// Keep the track the service is on selected in the new playlist.
						int managerTrack = servicePlaylist.getCurrentIndex();
						if (managerTrack == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(managerTrack),
								audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								managerTrack = managerPlaylist.indexOf(currentItem);
								if (managerTrack == -1)
									managerTrack = managerPlaylist.indexOfUri(currentItem.uri);
							}
							else
							{
								managerTrack = -1;
							}
						}
						if (managerPlaylist.isValidIndex(managerTrack))
							managerPlaylist.setCurrentIndex(managerTrack);
					}
	                managerPlaylist.playerState = audioService.getState();
    			}
            	audioService.setPlaylist(managerPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	private void refreshPlayerUi()
	{
		// Looked up fresh each time because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
		    // With our list active the bar is enabled. When prepared it spans the duration, shows
		    // position and total as text, starts the one-second poll while playing and accepts
		    // user seeks. Otherwise everything resets to 0:00 and no_track.
		    if (audioService != null &&
		        isPlaylistActive())
		    {
				seekBar.setEnabled(true);
		        if (audioService.isPrepared())
		        {
			        seekBar.setMax(audioService.getDuration());
		            // The title is only overwritten when there is no title view yet or the status
		            // is empty or no_track, so an error or custom status survives a redraw.
		            if (titleView == null || 
		            	statusText == null ||
		            	statusText.equals(getString(R.string.no_track)))
		            {
		            	setTrackTitle(audioService.getNowPlayingText());
		            }

			        int playingTime = audioService.getCurrentPosition();
		            if (playingTime != -1)
		            {
		                seekBar.setProgress(playingTime);
				        setCurrentTime(TimeFormat.format(playingTime));
		            }
		            else
		            {
		                seekBar.setProgress(0);
		                setCurrentTime("0:00");
		            }
		            int totalTime = audioService.getDuration();
		            if (totalTime != -1)
		            {
		            	setTotalTime(TimeFormat.format(totalTime));
		            }
		            else
		            {
		                setTotalTime("0:00");
		            }
			        if (audioService.isPlaying())
			            seekBar.postDelayed(progressRunnable, 1000);  // update seek bar every second
		        }
		        else
		        {
		            seekBar.setProgress(0);
		        }
		        seekBar.setOnSeekBarChangeListener(
		            new SeekBar.OnSeekBarChangeListener()
		            {
		                @Override
		                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		                {
		                    // Only user drags seek, and only while our list is active;
		                    // programmatic progress updates from the poll and broadcasts do not
		                    // loop back into seekTo.
		                    if (fromUser && audioService != null)
		                    {
	                            if (isPlaylistActive())
	                                audioService.seekTo(progress);
	                            setCurrentTime(TimeFormat.format(progress));
		                    }
		                }

		                @Override
		                public void onStartTrackingTouch(SeekBar seekbar)
		                {
		                }

		                @Override
		                public void onStopTrackingTouch(SeekBar seekbar)
		                {
		                }
		            });
		        updatePlayButtons(audioService.isPlaying());
		    }
		    else
		    {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        updatePlayButtons(false);
		        setCurrentTime("0:00");
				setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
		    }
		}
	}
	
	private boolean isPlaylistActive()
	{
		// Identity is decided by Playlist.isSameAs, so a separate object describing the same list
		// still counts as active.
		return
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private void savePosition()
	{
		// Stores the first fully visible row (0 when none is fully visible) in the
		// activity-private preferences; refreshPlaylistView scrolls back to it. The playlist's
		// player state name and current index are stored alongside.
		if (layoutManager != null)
		{
		    int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION)
				i = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", i);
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

	private void stopBlink()
	{
		// Nothing happens until the current-time view has been found, because the blink only ever
		// hides that view.
		if (blinker != null &&
			currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view cannot be found, so later comparisons against
		// it still work.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
		    currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
		    totalTimeView.setText(time);
		}
	}

	private void updatePlayButtons(boolean started)
	{
		// Pause shows only when playback has started on this activity's list; any other case shows
		// play, so at most one of the two is visible.
		boolean active = started && isPlaylistActive();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
	        if (active)
	            playButton.setVisibility(View.GONE);
	        else
	            playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
	        if (active)
	            pauseButton.setVisibility(View.VISIBLE);
	        else
	            pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * Maps the three RingtoneManager types to a display name; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

	private static String getEventName()
	{
		// Lower-cases "Audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio501652_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
  	{
  		return false;
  	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
	    return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
    protected boolean isParentReachable()
    {
    	// Uses the shared static checker with the "material" argument.
    	return parentChecker.isReachable(this, "material");
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Code 50 comes from requestWriteSettings. With write access now granted the stored
		// request is retried through requestSetRingtone, which may still ask for storage
		// permission; without it the request is dropped.
		case 50: // Write settings permission
			if (canWriteSettings())
			{
				if (pendingType != -1 &&
					pendingTrack != -1)
				{
					requestSetRingtone(pendingType, pendingTrack);
				}
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
	    	break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int trackNumber)
	{
		// Negative positions are ignored.
		if (trackNumber < 0)
			return;
		playTrack(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, then, if the adapter has an item there and a service exists, hands
	 * this playlist to the service and sends a PLAY intent with the index. The title view is
	 * dropped so the next title update finds it again. An unbound service is bound with the same
	 * intent, otherwise the player UI is redrawn directly.
	 */
	private void playTrack(int trackNumber)
	{
        if (playlist != null)
	    {
	        playlist.setCurrentIndex(trackNumber);
	    }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            track = adapter.getItem(trackNumber);
        }
        if (track != null &&
        	audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent autoplayIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackNumber);
			startService(autoplayIntent);
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(autoplayIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
        }
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playerIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// Play resumes at the local playlist's current index, or index 0 when there is
					// no playlist.
					playerIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playerIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					startService(playerIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
				break;
			case R.id.prev:
				// With our list active, previous and next go to the service; otherwise only the
				// local cursor moves and the list is redrawn, with no playback started.
				if (isPlaylistActive())
					startService(new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				        adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistActive())
					startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				        adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the
					// new state.
					Playlist.ShuffleMode oldMode = getShuffleMode();
					Playlist.ShuffleMode newMode = oldMode == Playlist.ShuffleMode.SEQUENTIAL ?
						Playlist.ShuffleMode.SHUFFLE :
						Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newMode,
						newMode == Playlist.ShuffleMode.SHUFFLE ?
							getString(R.string.audio_shuffle_is_on) :
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				{
					// Cycles the stored mode OFF → ONE_TRACK → ALL_TRACKS → OFF; newMode and
					// message start at the OFF values, which is why ALL_TRACKS needs no
					// assignments.
					Playlist.RepeatMode oldMode = getRepeatMode();
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					switch (oldMode)
					{
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						break;
					}
					setRepeatMode(newMode, message);
				}
				break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio501652));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }
        
        // Restores the scroll row saved by savePosition, without animation.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int i = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i); // Not animated
		}

        // Runs any pending auto-play under the same rule as onServiceConnected: play only if the
        // service is stopped or paused on another list. autoPlayTrack wins over autoPlayFirst, and
        // both requests are cleared once handled.
        if (playlist != null &&
        	audioService != null)
        {
    		if (autoPlayTrack >= 0)
    		{
    			boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
    				(audioService.isPaused() &&
    		 		!playlistActive))
    			{
					playTrack(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
    			autoPlayFirst = false;
    		}
    		else if (autoPlayFirst)
    		{
    			boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
    				(audioService.isPaused() &&
    		 		!playlistActive))
    			{
					playTrack(0);
    			}
    			autoPlayFirst = false;
    		}
        }
    }

	/**
	 * Fills the track info fields from an optional Shoutcast result. A null result, or one that is
	 * the same reference as TrackMetadata.empty(), leaves only the title and description. Artist,
	 * album and year are always cleared here.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata result)
	{
		String tags;
		if (result != null && result != TrackMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			// Puts the current song on its own block below the station title. Example: item
			// "Radio" and song "X" give "Radio", two line separators, then "X".
			trackInfoTitle = result.getSongTitle().length() > 0 ?
				audioItem.title + newline + newline + result.getSongTitle() :
				audioItem.title;
			// Five lines: online or offline status, current and unique listeners, peak, maximum,
			// and bitrate.
			tags = new StringBuilder()
				.append(getString(result.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners)))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners)))
				.append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			tags = "";
		}
		trackInfoShoutcast = tags;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata result)
	{
		// Loading state is cleared immediately; the dialog swap is posted so it runs on the UI
		// thread whatever thread delivered the result.
		loadTask = null;
		gettingTrackInfoItem = null;
		//noinspection ConstantConditions
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						//noinspection deprecation
						removeDialog(3);
						setTrackInfo(audioItem, result);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						//noinspection deprecation
						showDialog(2);
						isNotLastBad(audioItem.uri);
					}
				});
		}
	}

	private boolean isNotLastBad(String url)
	{
	    // A null URL is treated as bad, so a live item without a URI gets empty metadata instead
	    // of a query.
	    return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and the file at the
		// service's cache path exists.
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void savePlaylist()
	{
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent starts, so the service saves that object to the JSON file.
        Intent intent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.action.SAVE",
			null,
			this,
			Audio501652_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501652_playlist.json");
		Audio501652_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void loadPlaylist(
		long maxAgeInMilliseconds)
	{
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand from resources.
        Intent intent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.action.LOAD",
			null,
			this,
			Audio501652_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501652_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

    private void expandPlaylist()
	{
        // Seeds the manager with a playlist built from path, modes and owner class but no tracks,
        // then passes the four resource array ids so the manager fills it. SAVE_AFTER_EXPANDING
        // asks it to write the JSON afterwards. Progress starts here and stops on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501652.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio501652_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501652/playlist_939981_647135_501652";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
		Audio501652_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501652_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501652_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501652_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501652_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501652_playlist.json");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

    private void startRefresh()
    {
    	// When the menu is not built yet the request is stored in progressWhenReady, which
    	// onCreateOptionsMenu reads.
    	boolean refresh = false;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            // Start the progress once the menu item exists.
            refresh = true;
        }
        progressWhenReady = refresh;
   }

    private void stopRefresh()
    {
        // Clearing progressWhenReady also cancels a start that was still waiting for the menu.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A restored gettingTrackInfoItem makes onCreate treat the track info as pending.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		// Written under the same "LastBad7Html" key that onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo &&
			trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread. The activity
     * field must be assigned before execute, because doInBackground reads the playlist and both
     * services through it; a missing cache service means no work.
     */
    final class CacheSyncTask extends AsyncTask
	{
		Audio501652 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changedCache = false;
			if (currentPlaylist != null &&
				activity.audioCacheService != null)
			{
				boolean cacheEnabled = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isAvailable();
				// With both services bound each entry is checked: pinned entries whose file is
				// gone or whose cache is unavailable are unpinned; downloaded ones are pinned or
				// reset to NONE; queued ones are downloaded when the network allows; PLAYING or
				// STREAMING entries that are not the current track become STOPPED.
				if (activity.audioService != null)
				{
					// Both the audio service and the cache service are bound
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands for "no current track" when another list is
					// playing, so isCurrentTrack is false for every row.
					AudioItem currentItem = playlistActive ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.containsEntry(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.pinned)
							{
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.audioCacheService.setPinned(uri, false);
									changedCache = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setPinned(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changedCache = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (downloadAllowed &&
								state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() &&
									!item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!playlistActive || !isCurrentTrack))
							{
								activity.audioCacheService.setStatus(
									uri,
									CacheItem.CacheState.STOPPED);
								changedCache = true;
							}
						}
						// The current track's entry takes the service's live state: STREAMING or
						// PLAYING while playing, PAUSED when paused; any other state leaves the
						// entry unchanged.
						if (playlistActive && isCurrentTrack)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused())
							{
								newState =
									CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							activity.audioCacheService.setStatus(
								uri,
								newState);
							changedCache = true;
						}
					}
				}
				else
				{
					// Audio service is not bound
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.audioCacheService.containsEntry(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.pinned)
							{
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.audioCacheService.setPinned(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setPinned(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changedCache = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean reports whether any cache entry changed, which onPostExecute uses to
			// decide on a redraw.
			return new Boolean(changedCache);
		}

	    @Override
	    protected final void onCancelled()
	    {
	    }

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedCache = (Boolean)result;
			// The list is redrawn only for an uncancelled run that changed something and while the
			// RecyclerView still exists.
			if (!isCancelled() &&
				changedCache &&
				activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
