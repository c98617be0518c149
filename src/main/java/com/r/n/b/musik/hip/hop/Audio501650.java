/*
 * Drives a playlist screen for an audio service: a RecyclerView of tracks, a control bar with
 * play, pause, previous, next, shuffle, repeat and a seek bar, and per-track context menus for
 * ringtone, notification, alarm, share and track info. The playlist either comes from the playlist
 * manager service, which loads, expands and saves it and answers with local broadcasts, or is
 * built at once from string-array resources. onStart binds AudioService and registers three local
 * broadcast receivers, and onStop undoes both. In between, playback state arrives through
 * AudioServiceReceiver and playbackConnection and is drawn by updatePlaybackUi. The playlist and
 * audioService fields are shared by all these paths, and most controls act on the service only
 * while isPlayingCurrentPlaylist holds.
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
 * Registers itself as click listener for the control buttons, and as row click and row
 * context-menu listener of the PlaylistAdapter created in refreshAdapter.
 */
public class Audio501650 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean controlsEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * material.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
	 * list. In onServiceConnected it becomes the service's own instance when both have the same
	 * identity, so later cursor moves are seen by both sides.
	 */
	private Playlist playlist;
	private TrackInfoLoader pendingAction;
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or onServiceConnected that has both a playlist and a
	 * service plays track 0; onCreate always clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * Track index to start once both a playlist and the service exist, or -1 for none. It is read
	 * from the launch intent only on a fresh start, and whichever of refreshAdapter and
	 * onServiceConnected consumes it first resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	int appLabelId = -1;
	private int rotation = -1;
	private int toolbarColor;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
	 * permission prompt or the system write-settings screen; -1 in both means nothing is pending.
	 * Every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheStatusTask cacheStatusTask;
	private Toast toast = null;
	/**
	 * Set when refresh progress is requested before onCreateOptionsMenu has found the refresh
	 * item; saved with the instance state so the progress restarts after a rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set true only on the
	 * expandable-playlist paths of onCreate.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * restored from saved state and compared against the no-track string.
	 */
	private String statusText;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	private boolean resumeFromRetain;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the row context menu
	 * and their handling in onContextItemSelected; shareMenuEnabled decides whether the toolbar
	 * share action is shown or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;



	/**
	 * Dispatches control-bar taps by view id. Play hands the activity playlist to the service,
	 * then starts its play action at the playlist's current index, or 0 with no playlist. Previous
	 * and next go to the service only while it plays this playlist; otherwise only the local
	 * cursor moves and the rows are redrawn, so the highlighted track changes without starting
	 * playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again. Play, pause and stop do nothing while the service is null.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				// setPlaylist comes before the intent so the service plays this list, and
				// startIndex is reset to 0 as in every other hand-over in this class.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null) {
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist.getCurrentIndex());
				} else {
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", 0);
				}
				intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The current mode is read from preferences, not from the playlist, so the toggle
			// follows the last persisted choice.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}



	/**
	 * Handles toolbar and overflow items. Refresh stores the scroll position and playback state,
	 * then asks the manager to rebuild the playlist from resources. Share text comes first from
	 * the service's now-playing text, with the stream URI appended for remote items, then from the
	 * local current track, and finally from the app label. The shuffle cases leave handled false,
	 * so their return value comes from the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Switch on the ID of the item, to get what the user selected.
		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String text = "";
			// Service text is used only once the service is prepared, and the no-track string is
			// filtered out so it is never shared as a title.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title == null) {
					title = "";
				}
				if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					String url = item2.uri;
					text += url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			// An empty text means neither the service nor the playlist offered a track, so the app
			// label is shared instead.
			String sendText = (text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : text);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sendText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		// An unhandled item returns false only when the superclass also declines it; every other
		// path returns true.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat entries always
	 * mirror the modes stored in preferences rather than a value cached when the menu was created.
	 * Repeat falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkItem;
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					checkItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int repeatMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatMenuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem checkItem = subMenu.findItem(repeatMenuItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the list menu, then shows the share action as an icon or removes it, and keeps the
	 * refresh item only when a refresh action is needed. A progress request that arrived before
	 * the menu existed is started here through showRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(iconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// When the item is removed, refreshMenuItem is cleared, so showRefreshAction and
		// hideRefreshAction only work with the startProgressWhenReady flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the screen in this order: the control bar is inflated from its stub and wired, the
	 * list is set up, saved dialog and title state are restored, and the auto-play index is taken
	 * from the launch intent. The playlist is then either requested from the manager or built from
	 * resources. Service binding and receiver registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		Intent intent;

		// Get a local broadcast manager, for receiving events from ourselves.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio501650_activity_title);



		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own layout file, and
			// onToolbarSwatchReady later looks it up by that id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is required here: the next calls use it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		// The local flag also turns true for a fetch that was still running, while the field keeps
		// only the saved dialog state; both feed the max age chosen below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Restores the control-bar title right away; setTrackTitle looks up the view itself.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Continue playing from a notification, if asked to.
		intent = getIntent();
		// Only a fresh launch reads the auto-play index, so a rotation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// While the manager is still working, no new load is started, and its broadcast will
		// deliver the playlist. Expandability is worked out only on a fresh start, because a
		// restart restored it from the bundle.
		if (Audio501650_PlaylistManager.isBusyLoading(this)) {
			if (savedInstanceState == null) {
				// Check if the playlist could be expanded, otherwise use what we have.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio501650_track_types, R.array.Audio501650_track_files);
			}

			if (Audio501650_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// An expandable playlist goes through the manager and arrives as a broadcast;
			// otherwise it is built here synchronously.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio501650_track_types, R.array.Audio501650_track_files);

			if (playlistExpandable) {
				// Start loading the playlist, asking for an update if it's been too long.
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the max age on a normal start. When the track info
				// dialog was open or being fetched, 0 is passed instead.
				startLoadPlaylist((!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L));
			} else {
				// Couldn't find it -- just use what we've got.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// A non-expandable list is built from the four parallel string arrays with the
				// persisted shuffle and repeat modes and this class as owner, then shown at once
				// through refreshAdapter.
				expander.path = "Audio501650/playlist_939981_647135_501650";
				Playlist.PlaylistBuilder tracks = expander.fromResources(this, R.array.Audio501650_track_files, R.array.Audio501650_track_titles,
						R.array.Audio501650_track_descriptions, R.array.Audio501650_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Colors are applied before any swatch exists; onToolbarSwatchReady calls
		// applyToolbarColors again later with the swatch accent.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
	 * cancels the cache task, unbinds the service and unregisters the three receivers, so no
	 * broadcast reaches a stopped activity. titleView and seekBar are dropped, so the next update
	 * looks them up again.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Audio501650_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// A bind that was requested but not yet connected is released too; clearing both flags
		// lets the next onStart bind again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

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

		stopBlink();

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, under listIndex in the activity's
	 * private preferences; refreshAdapter reads it back to restore the scroll position. The player
	 * state name and current index are added only when there is a playlist. commit writes
	 * synchronously before returning.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the scroll position even when the activity is killed while
		// in the background.
		savePlaybackState();

		resumeFromRetain = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio501650_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with the key material.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Writes the keys that onCreate reads back, so a key renamed here must be renamed there too.
	 * The dialog's scroll offset is read from the live view only while track info is showing;
	 * otherwise the last stored offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return from the stopped state, an expandable playlist checks the manager's status:
	 * EXPANDED runs expandPlaylist, SAVED reloads the file with a 24-hour max age, and any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			// Are we waiting for an expand from the manager?
			PlaylistStatus status = Audio501650_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code used by requestWriteSettingsPermission. Back from the settings
		// screen, a pending pair moves on to the storage permission step if writing is now
		// allowed; otherwise the pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// The user didn't give us permission.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during a configuration change; onPause sets the flag back to false.
		resumeFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the player type, binds AudioService once, registers receivers for service, ringtone
	 * and playlist-manager broadcasts, then draws the playback controls. Before the binding
	 * connects, updatePlaybackUi finds no service and shows the no-track state; onServiceConnected
	 * redraws later.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested blocks a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, so a repeated onStart without an onStop does
		// not register it twice.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}

		updatePlaybackUi();

	}

	// A value of -1 takes the accent color from the toolbar theme.
	private void applyToolbarColors(int accentColor) {
		// When the sentinel is passed and the toolbar theme attribute does not resolve, the field
		// keeps its earlier accent.
		if (accentColor == 0xffffffff) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		// The indicator color starts as the accent and becomes the theme's inactive variant of it
		// when a toolbar theme exists. Shuffle and repeat use this color while off and the accent
		// while active.
		this.iconColor = this.accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.accentColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * After the control bar is painted, the colors are reapplied with the swatch accent, which may
	 * itself be the -1 sentinel that selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// swatchColor is used as the controls' background color unless it is -1.
		if (swatchColor != 0xffffffff) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
	 * starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. The group id names the action and the item id carries the track
	 * position: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. A missing
	 * playlist or an invalid position adds nothing. Track info needs a non-null item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {

		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(itemId)) {
			return;
		}

		AudioItem item = playlist.getItem(itemId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhoneService()) { // We can only do this on devices with ringing signals.
			menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Returns true when no telephony service is returned, and false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Clears the pending fetch first, then posts the dialog work to the handler, so it runs on the
	 * thread that created the activity whichever thread the callback came from. The posted work
	 * drops the progress dialog, fills the fields, resets the scroll to the top and shows the info
	 * dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					fillTrackInfo(item, result);
					trackInfoScrollY = 0;

					// Show info.
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * TrackMetadata.empty() is compared by identity, and a null result gets the same treatment.
	 * Artist, album and year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata result) {
		// Worked example: item title Radio with song title Tune gives Radio, a blank line, then
		// Tune; an empty song title leaves just Radio.
		String info;
		if (result != null && result != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			trackTitle = (result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title);
			// The stream status text has five lines: online or offline, then current and unique
			// listeners, peak, maximum, and bitrate, joined by the platform line separator.
			info = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackTitle = item.title;
			info = "";
		}
		trackShoutcast = info;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Runs the action picked in a row menu. The group id chooses the action and the item id is the
	 * track position; an item id of -1 goes to the superclass. Groups 1 to 3 go through the
	 * permission chain, 4 shares, 6 fetches track info, and 11 to 19 drive playback and the
	 * download cache. A group that matches but does nothing still reaches the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		Intent intent = null;

		switch (groupId) {
		// The item id carries the track position and goes in as the second argument, which
		// requestStoragePermissionAndSet keeps in pendingTrackIndex. Writing system settings is
		// checked first, then storage.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				// Share builds its text from this row's track, not from what is playing.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);

						String sendText = (text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : text);

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sendText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Only stores the item and opens the progress dialog; the fetch itself starts
					// in onPrepareDialog for dialog 3.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11: // start
			if (playlist != null) {
				AudioItem detailItem = playlist.getItem(itemId);
				// Live streams and non-downloadable items are skipped and end at the final return
				// true.
				if (detailItem != null && detailItem.isDownloadable() && !detailItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so intents
					// that differ only in their extras are not matched to an earlier
					// PendingIntent.
					int requestCode = IdGenerator.next();

					Playlist runPlaylist = playlist;
					String trackTitle = detailItem.title;

					Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", itemId);
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					if (runPlaylist != null) {
						serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", runPlaylist.id);
					}
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501650_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Audio501650_PlaylistManager.createLoadIntent(this, "Audio501650_playlist.json");
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
					if (playIntent != null) {
						// With the cache service bound, the download starts directly; otherwise
						// the same request goes out as a DOWNLOAD intent with auto-play on and the
						// play intent attached.
						if (audioCacheService != null) {
							audioCacheService.startDownload(detailItem.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", detailItem.uri);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12: // cache
			if (playlist != null) {
				AudioItem detailItem = playlist.getItem(itemId);
				if (detailItem != null && detailItem.isDownloadable() && !detailItem.type.isLiveStream()) {
					// Downloads without playing, through the bound cache service when there is
					// one, or else through a DOWNLOAD intent with auto-play off.
					if (audioCacheService != null) {
						audioCacheService.download(detailItem.uri);
						return true;
					}
					Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", detailItem.uri);
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
					startService(serviceIntent);
					return true;
				}
			}
			break;
		case 13: // purge
			if (playlist != null && audioCacheService != null) {
				AudioItem detailItem = playlist.getItem(itemId);
				if (detailItem != null) {
					audioCacheService.deleteCachedFile(detailItem.uri);
					return true;
				}
			}
			break;
		case 14: // play
		case 15: // play now
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			// Pause and stop act only when the service plays this playlist and the row is its
			// current track; other rows fall through.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);

				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);

				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 18: // reload
			// Rewinds a track. The current track of the playlist the service is playing seeks to 0
			// and has its stored progress zeroed. Any other track only has its stored progress
			// zeroed, which needs the cache service. The rows are redrawn when anything changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19: // remove cached file
			if (playlist != null) {
				AudioItem detailItem = playlist.getItem(itemId);
				if (detailItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(detailItem.uri);
						return true;
					}
					Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", detailItem.uri);
					startService(serviceIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Cases that break out without returning also end here, so the event counts as consumed.
		return true;
	}

	/**
	 * Cancels a running metadata task and drops the pending item before the service reference is
	 * cleared and the superclass tears down.
	 */
	@Override
	protected void onDestroy() {

		// Just in case we got here without stopping active (or pending) tasks.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Creates the two managed dialogs. Dialog 2 inflates trackInfoView; its OK and its cancel both
	 * clear showingTrackInfo, so saved state does not reopen it. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the pending task and removes the dialog, so the next
	 * showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory;
		DialogInterface.OnClickListener clickListener;
		DialogInterface.OnCancelListener cancelListener;

		switch (id) {
		case 2:     // Track Info

			factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			clickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}
			};
			cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};

			dialog = new AlertDialog.Builder(Audio501650.this).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();

			break;
		case 3:     // Getting Track Info
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;

						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it copies the stored fields into
	 * trackInfoView, showing each heading, separator and text as a group only when that text is
	 * non-empty. For dialog 3 it starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:     // Track Info
			if (showingTrackInfo && trackInfoView != null) {

				View anchor;
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows a placeholder string.
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				anchor = trackInfoView.findViewById(R.id.artist_heading);
				View separatorView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (anchor != null) {
						anchor.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (anchor != null) {
						anchor.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				anchor = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (anchor != null) {
						anchor.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (anchor != null) {
						anchor.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				anchor = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (anchor != null) {
						anchor.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (anchor != null) {
						anchor.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				anchor = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (anchor != null) {
						anchor.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (anchor != null) {
						anchor.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				anchor = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (anchor != null) {
						anchor.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout; the offset is 0 after a
						// fresh fetch and the saved value after a rotation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (anchor != null) {
						anchor.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:     // Get Track Info
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams query stream metadata unless this URI failed last time; in that
				// case empty metadata is shown at once without a network request.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackMetadata result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int code) {
								// Remembering the failed URI makes the next request for the same
								// stream skip the network.
								lastBadHtml = item.uri;
								showTrackInfo(item, null);
							}
						};
						StreamInfoTask searchTask = new StreamInfoTask(streamListener);
						pendingTask = searchTask;
						searchTask.execute(new String[] { item.uri });
						break;
					}
					showTrackInfo(item, TrackMetadata.empty());
					break;
				}

				pendingTrackItem = item;
				// File tags are not shown: the dialog has the item's title and description.
				DialogCallback resultListener = new DialogCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, null);
					}
				};

				// Assets are opened as file descriptors from the playlist's folder, or from the
				// default asset folder when there is no playlist; any other item is read by URI
				// through FileInfoTask.
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(resultListener);
					pendingTask = assetTask;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
						// Example: folder music and file a.mp3 give music/a.mp3; a null or empty
						// folder leaves a.mp3.
						String path = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e1) {
						// A file that cannot be opened clears the pending fetch and closes the
						// progress dialog without showing any info.
						e1.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
					break;
				}

				FileInfoTask urlTask = new FileInfoTask(resultListener);
				pendingTask = urlTask;
				urlTask.execute(new String[] { item.uri });
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// closed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}

			break;
		}

	}

	/**
	 * URI of the last stream whose metadata fetch failed; volatile, so a write from another thread
	 * is seen by later reads.
	 */
	private volatile String lastBadHtml;
	/**
	 * Content view of dialog 2, created in onCreateDialog and read for its scroll position in
	 * onSaveInstanceState.
	 */
	private View trackInfoView = null;
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched and the task doing it; the item is saved as a Parcelable,
	 * so a fetch in progress survives a rotation.
	 */
	AudioItem pendingTrackItem;
	MetadataTask pendingTask;


	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * True only for a non-null URL that differs from the last failed stream.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves the playlist cursor first, so even without a service the chosen row becomes current.
	 * Playback needs a row item from the adapter and a connected service; the playlist is then
	 * handed over and the play action started at index. Without a binding, the same intent is used
	 * to bind and onServiceConnected refreshes the controls; with one, they refresh right away.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The cast relies on the adapter being the PlaylistAdapter set in refreshAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
		startService(intent);

		// Dropping titleView makes updatePlaybackUi replace the title with the new track's text.
		titleView = null;

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Redraws the control bar from the service, and only when the layout has a seek bar. While the
	 * service plays this playlist the bar is enabled, scaled to the duration and moved to the
	 * position, with -1 shown as 0:00, and a one-second tick is scheduled while playing. Otherwise
	 * everything resets to the no-track state and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is playing; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Forces the time label visible, so stopping between blink ticks never leaves it hidden;
	 * nothing happens before the label has been found.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the cache
	 * path.
	 */
	private boolean hasCachedFile(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.action.LOAD", null, this, Audio501650_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501650_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the service starts, because the
	 * SAVE intent names only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.action.SAVE", null, this, Audio501650_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501650_playlist.json");
		Audio501650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Places an empty playlist carrying the path, persisted modes and owner in the manager's slot,
	 * then asks the manager to fill it from the four resource arrays and save it.
	 * PLAYLIST_EXPANDED or an expanding error later hides the progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501650_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio501650/playlist_939981_647135_501650";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio501650_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501650_track_files);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501650_track_titles);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501650_track_descriptions);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501650_track_types);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501650_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	// Without a refresh item yet, the progress is started once the menu is created.
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
	 * restart the progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Records statusText even when the view is not found, so the text is kept until the view
	 * exists or the state is saved.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The pause button shows only when the argument is true and the service plays this playlist;
	 * otherwise the play button shows, so one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean onlyIfCurrent) {
		boolean onCurrent = onlyIfCurrent && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (onCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (onCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist, reshuffling it when shuffle is turned on, then to
	 * the service's playlist, persists the mode under PLAYLIST_MODE and shows the caption. Menu
	 * calls pass a null caption, so they show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String caption) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If activity playlist is different, then create shuffled list on service.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save shuffle setting for next time.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		// Show notification.
		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}
	}

	/**
	 * Shuffle keeps the current drawable and takes the accent tint; sequential resets the drawable
	 * and takes the inactive icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Show appropriate caption/image.
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. Both active modes end with the accent tint
	 * set after the switch, and OFF ends with the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// Show appropriate caption/image.
			int color;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service's mode is set first, then the activity playlist's, then the name is persisted
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String caption) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save repeat setting for next time.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		// Show notification.
		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and, for the ringtone type only, that there is a phone
	 * radio. Each failure shows a toast and stops. Notification and alarm sounds are allowed
	 * without a phone. The item, folder and type then go to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if ("mounted".equals(storageState)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneService()) {
				if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException; the
	 * callers in this class pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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

	/**
	 * Second step of the ringtone chain, after write-settings access. The pair is stored first, so
	 * onRequestPermissionsResult knows the track. Without storage permission, a rationale dialog
	 * comes first when the platform asks for one, and its OK requests the permission with the
	 * stored group id as request code; otherwise permission is requested directly. With permission
	 * already granted, the track is set at once.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Ask for permission from the user.
							ActivityCompat.requestPermissions(Audio501650.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Ask for permission from the user.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Each group id maps to a RingtoneManager type, and the pending pair is cleared once the
			// request is handed on.
			switch (requestCode) {
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pair, then offers the system write-settings screen for this package, opened for
	 * result with code 50 so that onActivityResult can resume the chain. Cancel or dismiss clears
	 * the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The request code is the context-menu group id (1 to 3) passed in
	 * requestStoragePermissionAndSet. pendingTrackIndex carries the track position, which
	 * becomes the first argument of setRingtoneFromItem.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied or empty result sets nothing. The pair is cleared after every outcome,
		// including codes passed to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}



	/**
	 * Worked example: title Song, album LP, no artist and year 1999 give Song (LP, 1999); a remote
	 * item then gets a space and its URI appended. Without a title the URI alone is used. The
	 * result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The same listener serves OK and Cancel, and callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clicks, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clicks)
				.setNegativeButton(android.R.string.cancel, clicks).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast instance is created on first use and reused, so each new caption replaces the text
	 * of the same toast.
	 */
	private void showToast(String caption) {
		if (caption != null && caption.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(caption);
				toast.show();
			}
		}
	}

	/**
	 * Reads the stored mode name with OFF as default; valueOf throws on a name that is not a
	 * RepeatMode constant. The playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get repeat setting for last session.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(s);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Reads the stored shuffle name with SEQUENTIAL as default; valueOf throws on an unknown name.
	 * The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		// Get shuffle setting for last session.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(s);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Named preferences file shared by the mode getters and setters, separate from the activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter once, with this activity as context and both listeners, and afterwards
	 * only swaps its playlist. The saved scroll row is restored. With both a playlist and a
	 * service, a pending auto-play track or a pending refresh starts playback when the service is
	 * stopped, or is paused on another playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501650));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: a service paused on this same playlist is left alone, while a stopped
				// service plays autoPlayTrack.
				if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, it returns without touching pendingRefresh.
				return;
			}
			pendingRefresh = false;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Compares playlist identity with isSameAs rather than object identity; most controls send
	 * commands to the service only when this holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 (M), writing settings needs no runtime grant, so this returns true; from M on
	 * it follows Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}
		return result;
	}

	// Hands the newly loaded playlist to the service, keeping the track that is currently playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, the new list is handed over directly without any index
		// work.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list is equal to the old activity list by isEqualTo, index
				// work is skipped. Otherwise it must have the same identity as the new list, or
				// the service is left alone.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the playing item;
					// otherwise the playing item is looked up in the new list, first as an item,
					// then by URI, where -1 means not found.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// See if the running track is in our new playlist.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is not valid in the new list leaves the new list's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playlist-manager broadcasts. A loaded or expanded list replaces the activity
	 * playlist, takes the persisted modes, is reconciled with the service and shown; a loaded list
	 * is also saved back. NOT_LOADED falls back to expanding from resources. Among errors, only an
	 * expanding error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when a service exists and its
				// playlist is null or the same as the old activity list. Example: a service
				// playing another list gives false, so it keeps that list.
				boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist result = Audio501650_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateModeIndicators();

					// Save the updated playlist, in case it changed from behind the scenes.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update button/seekbar accordingly.
					updatePlaybackUi();

					// A paused track of this playlist starts its blinking time label again.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable within the max age, so the list is rebuilt from
				// resources.
				expandPlaylist();
			} else if ("com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist result = Audio501650_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateModeIndicators();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if (!"com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.r.n.b.musik.hip.hop.Audio501650.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws on a status string that is not a PlaylistStatus constant.
				String status = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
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

	/**
	 * Set by playbackConnection and kept after a disconnect; onDestroy clears it.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Stores the service, then draws the controls and starts blinking for a paused track of
		// this list. A service with no tracks receives the activity playlist; a service already
		// holding the same playlist gives the activity its instance, so both share one cursor and
		// state. A pending auto-play index then plays under the same condition as in
		// refreshAdapter, while a pending refresh plays track 0 without that check.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = ((AudioService) ((ServiceBinder) binder).serviceReference.get());
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateModeIndicators();
		}

		// Only the bound flag changes; audioService keeps its reference.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Selects audio_cache.dat, then calls loadIfNotFound with this screen's cache file name.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio501650_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingAction = null;
		}
	};

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Every broadcast is ignored unless the service plays this playlist. State changes adjust the
	 * buttons, blinking and progress and always redraw the rows; position, now-playing text and
	 * error broadcasts update the seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlaybackState
				// constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					// Playing runs a full redraw, which also schedules the one-second progress
					// tick.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();

					// Stopped blanks a real title but leaves the no-track string in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
				// Force update of activity's seekBar and time.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; a real text is blanked while the service
				// is stopped and a real title is still on screen.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)
					&& "com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Updates the cache state of every track in the playlist in the background.
	final class CacheStatusTask extends AsyncTask {

		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio501650 activity;

		/**
		 * Walks the playlist and reconciles each track's cache entry. A pinned entry is unpinned
		 * when caching is unavailable or its file is gone; an unpinned DOWNLOADED entry is pinned
		 * if the file exists, else reset to NONE. With a service, queued tracks start downloading
		 * when the network is available, a playing or streaming mark on any non-current track
		 * becomes STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. The loop ends
		 * as soon as the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isAvailable();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (!(cachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache status.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Returns whether any entry changed, so onPostExecute redraws the rows only then.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never redraws.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each tick flips the label; blinkVisible starts false, so the first tick hides it.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so it posts to the main thread's looper; dialog work from
	 * metadata callbacks goes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so a pause or stop ends
	 * the loop; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
}
