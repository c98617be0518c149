/*
 * Shows a list of audio tracks with transport controls and drives playback through a bound
 * AudioService, using both direct calls on the bound instance and started-service intents. onStart
 * binds the service and registers three local broadcast receivers. These feed playback state,
 * position, now-playing text and playlist load or expand results back into the seek bar, title and
 * list; onStop undoes each of those steps. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded and expanded by the playlist manager service, which
 * hands the result back through its static current playlist plus a broadcast. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist,
 * while a per-track context menu leads to track info dialogs, cache actions, sharing and setting
 * device sounds.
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
 * Implements the button click listener and the two playlist adapter callbacks itself, so the
 * adapter built in refreshPlaylistView receives this activity three times, once for each role.
 */
public class Audio501655 extends AndromoActivity
	implements View.OnClickListener
	, PlaylistAdapter.ItemClickListener
	, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * These values are used as context menu group ids, while the item id carries the track's
	 * position. onContextItemSelected reads both numbers to know which action to run on which
	 * track, so each group id must stay distinct from the others.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_REPLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_TRACK = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;
	/**
	 * Request codes for the storage permission prompt, passed to ActivityCompat.requestPermissions
	 * and matched again in onRequestPermissionsResult. They overlap numerically with the menu
	 * groups above, but the two sets are never compared with each other.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	/**
	 * Result code of the system write-settings screen; onActivityResult resumes the pending
	 * ringtone request when it sees this value.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids of the two managed dialogs, created in onCreateDialog and refilled in onPrepareDialog
	 * each time showDialog runs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private int toolbarColor;
	/**
	 * Mirrors whatever setTrackTitleText last wrote. It is saved and restored across recreation
	 * and compared against the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog for the track info dialog and reused by onPrepareDialog and
	 * onSaveInstanceState to reach its views.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the info dialog. They are written by the metadata
	 * callbacks and setTrackInfo, and are saved in the bundle so the dialog can be rebuilt after
	 * rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog shows; a non-null value restored
	 * from the bundle marks an interrupted fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata fetch. It is cancelled from the progress dialog's cancel listener and
	 * from onDestroy, and it is cleared once a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * Uri of the last live stream whose info fetch reported an error; hasNewHtml compares against
	 * it so that the same stream is not queried again.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the playlist and the service are available; reset to
	 * false in onCreate and after each use.
	 */
	private boolean autoPlayPending;
	private boolean wasRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu is not built yet or the refresh action is
	 * removed. When refreshAnimating is true, an animation was requested before the item existed
	 * and is replayed in onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app label id has not been looked up yet; onCreate fills it once.
	 */
	int appLabelId = -1;
	/**
	 * The pair of pending fields carries a ringtone, notification or alarm request across the
	 * permission dialogs and the settings screen. -1 in either field means no request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are recomputed in applyToolbarTheme. Active tints the play controls and any
	 * enabled mode icon, while inactive tints the shuffle and repeat icons when those modes are
	 * off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind that is still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate the per-track menu entries and the toolbar share action; all start out
	 * true.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blinker tick to alternate the visibility of the current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posted runnables run on the looper of the thread that
	 * constructed the activity.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, read only on first
	 * creation; -1 means none, and it is reset to -1 after a single use.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio501655_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the share and now-playing text from the track's tags. With title "Song", artist "A",
	 * no album and year "1999", the result is "Song (A, 1999)" passed through listening_to; a
	 * remote item also gets " " plus its uri appended.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// The details in parentheses appear in the order artist, album, year, separated by
				// ", ", and only the non-empty ones are included.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += (", " + album);
						if (hasYear)
							title += (", " + year);
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += (", " + year);
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				nowPlayingText = title;
			} else if ((item.uri != null) && (item.uri.length() > 0))
			{
				nowPlayingText = item.uri;
			}
		}

		// The text is formatted with listening_to even when it is empty, which happens for a null
		// item or an item with neither title nor uri.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		return (navigationHelper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() { return (true); }

	/**
	 * Handles the return from the system write-settings screen. If the permission is now granted
	 * and a request is still pending, it moves on to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport buttons by view id. Play, pause and stop go to the service as
	 * start-service commands, while prev and next either command the service or only move the
	 * local selection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's playlist to the service before sending the play
					// command, so the service plays whatever list is shown here, starting from its
					// current index or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The explicit intent is built from the service's own action string and class,
					// so startService delivers the command to the same service this activity binds
					// to.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// If the service is playing this list, the service itself steps to the previous
				// track. Otherwise only the local current index moves and the list is redrawn, so
				// the highlight changes without starting playback.
				if (isPlaybackActive())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						// The MANUAL reason tells the playlist the step came from the user rather
						// than from a track ending.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles shuffle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
				// SEQUENTIAL, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows its own
				// toast through applyRepeatMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Menu items are added with the action as group id and the track position as item id, so this
	 * method reads the position from getItemId and the action from getGroupId. An item id of -1
	 * goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return (super.onContextItemSelected(item));

		int groupId = item.getGroupId();
		// Track info only records the track and shows the progress dialog; the actual fetch starts
		// in onPrepareDialog for DIALOG_PROGRESS, which reads pendingTrack.
		if (groupId == CONTEXT_MENU_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					track.type.isLiveStream();
					pendingTrack = track;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return (true);
		}

		switch (groupId)
		{
			// Setting a device sound takes two permission steps. On API 23 and later,
			// write-settings must be granted first through the system screen, and then the storage
			// permission is requested before setRingtoneForTrack runs.
			case CONTEXT_MENU_RINGTONE:
				if (showRingtoneItem)
				{
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_PERMISSION_SET_RINGTONE, index);
					else
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
					return (true);
				}
				// A hidden item breaks out to the final return true, so the event still counts as
				// handled.
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (showNotificationItem)
				{
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
					return (true);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (showAlarmItem)
				{
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_PERMISSION_SET_ALARM, index);
					else
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, index);
					return (true);
				}
				break;
			// Sharing a row builds a text/plain ACTION_SEND from that track's now-playing text;
			// when there is no list or no track, a toast is shown and the method falls through to
			// return true.
			case CONTEXT_MENU_SHARE:
				if (showShareItem)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							String nowPlayingText = buildNowPlayingText(track);
							String message = ((nowPlayingText.length() == 0) ?
								getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : nowPlayingText);
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
						return (true);
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					// Only downloadable, non-live tracks can be downloaded; others fall through to
					// return true without action.
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents that differ only in extras count as equal, so with flags
						// 0 a reused code would return an existing one carrying another track's
						// index.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", currentPlaylist.id);
						// The play intent carries the track index, playlist id, manager prefix and
						// title, plus a nested PendingIntent for the playlist manager's load
						// intent on the saved JSON file.
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
							Audio501655_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);

						Intent loadIntent = Audio501655_PlaylistManager.createLoadIntent(this, "Audio501655_playlist.json");
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// When the cache service is bound, it is called directly; otherwise
							// the same request goes out as a DOWNLOAD intent with the autoplay
							// PendingIntent attached.
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return (true);
						}
						// PendingIntent.getService returned null, so nothing could be queued for
						// the download.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return (true);
					}
				}
				break;
			case CONTEXT_MENU_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
					{
						// This is a plain cache download without autoplay, sent through the bound
						// service or, failing that, by intent with AUTOPLAY set to false.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							Intent downloadIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return (true);
					}
				}
				break;
			case CONTEXT_MENU_CACHE_CANCEL:
				// Cancelling works only through the bound cache service; there is no intent
				// fallback here.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
						return (true);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_TRACK:
			case CONTEXT_MENU_REPLAY_TRACK:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE_TRACK:
				// Pause and stop apply only when the chosen row is the current track of the list
				// the service is playing; auto-resume is turned off first.
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return (true);
				}
				break;
			case CONTEXT_MENU_STOP_TRACK:
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return (true);
				}
				break;
			// Reset rewinds to 0 when the row is the service's current track and clears the saved
			// cache progress for that uri. For other rows, only the cache progress is cleared. The
			// list is redrawn in both cases.
			case CONTEXT_MENU_RESET_TRACK:
				if ((audioService != null) && (playlist != null))
				{
					boolean playlistChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						playlistChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						playlistChanged = true;
					}
					if (playlistChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return (true);
						}
					}
				}
				break;
			// Deletes the cached file through the bound cache service or by a DELETE intent when
			// the service is not bound.
			case CONTEXT_MENU_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							Intent deleteIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
						return (true);
					}
				}
				break;
			default:
				return (super.onContextItemSelected(item));
		}
		// Reached by handled groups that break out of the switch, so each known group id is
		// reported as consumed.
		return (true);
	}

	/**
	 * Inflates the music controls before the buttons are looked up, because those buttons live in
	 * the inflated layout. It then restores the saved dialog and refresh state and either builds
	 * the playlist directly or asks the manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio501655_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout rather than taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}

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

		// The recycler view is expected in the layout; later code dereferences it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppLabels.getLabelId(this);

		boolean screenRotated = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingTrack means an info fetch was running when the activity was
			// recreated.
			screenRotated = (pendingTrack != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			// Restores a refresh animation that was requested before the menu existed, so
			// onCreateOptionsMenu can start it.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on first creation, so a rotation does not trigger the
		// auto-play again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is still loading, no new load is started, and the result arrives
		// through playlistReceiver. Expandability is computed here only on first creation, because
		// after recreation it comes from the bundle.
		if (Audio501655_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio501655_track_types, R.array.Audio501655_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio501655_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio501655_track_types, R.array.Audio501655_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is 0 when a track info dialog is being restored and 86400000 ms,
				// which is 24 hours, otherwise.
				loadPlaylist(((showingTrackInfo || screenRotated) ? 0L : 86400000L));
			}
			else
			{
				// A non-expandable playlist is built directly from four parallel resource arrays
				// of files, titles, descriptions and types, using the saved shuffle and repeat
				// modes.
				Playlist.PlaylistBuilder baseBuilder = new Playlist.PlaylistBuilder(this);
				baseBuilder.path = "Audio501655/playlist_939981_647135_501655";
				Playlist.PlaylistBuilder playlistBuilder = baseBuilder
					.fromResources(this,
						R.array.Audio501655_track_files,
						R.array.Audio501655_track_titles,
						R.array.Audio501655_track_descriptions,
						R.array.Audio501655_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = this.getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means there is no swatch text color, so applyToolbarTheme takes its colors from the
		// toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two managed dialogs; their content is filled later in onPrepareDialog. Both OK
	 * and cancel on the info dialog clear showingTrackInfo, so that a later recreation does not
	 * reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}
					)
					.create();

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
					getString(R.string.getting_track_info)
				);
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned to the toolbar or removed entirely. The refresh item is kept only
	 * while needRefreshAction is true, and a refresh animation requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}

	/**
	 * Cancels the running metadata fetch and drops the references to the pending track and the
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar and overflow items. Shuffle items leave handled false after applying the
	 * mode, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the list position and player state before the manager rebuilds the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				handled = (playlist != null);
				if (handled)
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			case R.id.repeat_mode_off:
				handled = (playlist != null);
				if (handled)
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			case R.id.repeat_mode_single:
				handled = (playlist != null);
				if (handled)
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			case R.id.share:
			{
				String nowPlayingText = "";
				// When the service has a prepared track, its own now-playing text is used, unless
				// that text is the no_track placeholder. A remote track also gets its uri appended
				// after a space.
				if ((audioService != null) && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// An empty text falls back to listening_to filled with the app's label.
				String message = ((nowPlayingText.length() == 0) ?
					getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : nowPlayingText);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return (true);
			else
				return (false);
		}
		return (true);
	}

	/**
	 * Writes the list position and player state every time the activity leaves the foreground;
	 * wasRetained is reset here and set again by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		wasRetained = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
	 * shown only when that value is non-empty. For the progress dialog, the metadata fetch that
	 * fits the track kind is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						titleTextView.setText(
							((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle : getString(R.string.track_has_no_title)
						);
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Posting the scroll makes it run after the dialog is laid out, so the
							// restored trackInfoScrollY can take effect.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								} );
							}
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_PROGRESS:
				// The fetch is chosen by track kind: live streams query the stream, assets read
				// tags from the packaged file, and anything else reads tags from its uri.
				final AudioItem track = pendingTrack;
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						// A stream whose uri equals lastBadHtml is not queried again and shows
						// empty metadata. For example, after one failed query of a stream,
						// reopening its info shows the dialog at once.
						if (hasNewHtml(track.uri))
						{
							pendingTrack = track;
							StreamInfoTask streamTask = new StreamInfoTask(
								new StreamInfoTask.ResultListener() {
									@Override
									public void onResult(TrackMetadata metadata) {
										showTrackInfo(track, metadata);
									}

									@Override
									public void onError(String html, int code) {
										// Records the failing uri so the next request for this
										// stream skips the query.
										lastBadHtml = track.uri;
										showTrackInfo(track, TrackMetadata.empty());
									}
								}
							);
							metadataTask = streamTask;
							streamTask.execute(new String[] { track.uri });
							return;
						}
						showTrackInfo(track, TrackMetadata.empty());
						return;
					}

					pendingTrack = track;
					DialogCallback callback = new DialogCallback() {
						@Override
						public void onTrackInfo(TrackInfo tags) {
							// No tags read: the track's own title and no tags.
							if (tags == null) tags = new TrackInfo();
							metadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS);
							// An empty tag title falls back to the playlist title; Shoutcast
							// details stay empty because this path is for files, and the
							// description comes from the playlist item.
							trackInfoTitle = ((tags.title != null) && (tags.title.length() > 0)) ?
								tags.title : track.title;
							trackInfoArtist = tags.artist;
							trackInfoAlbum = tags.album;
							trackInfoYear = tags.year;
							trackInfoShoutcast = "";
							trackInfoDescription = track.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (track.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;
						try {
							String url = track.uri;
							// The asset path joins the playlist folder and the track uri with "/",
							// so folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
							// empty folder leaves the uri as is.
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException ie) {
							ie.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, TrackMetadata.empty());
									}
								});
							}
							return;
						}
					}
					FileInfoTask fileTask = new FileInfoTask(callback);
					metadataTask = fileTask;
					fileTask.execute(new String[] { track.uri });
					return;
				}
				// With no pending track, for example after the fetch was cancelled, the progress
				// dialog is removed by a posted runnable rather than from inside this prepare
				// call.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}
					} );
				}
				break;
		}
	}

	/**
	 * Checks the submenu item that matches the stored shuffle and repeat modes each time the menu
	 * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem current = submenu.findItem(
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (current != null)
					current.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subMenuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						subMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem current = submenu.findItem(subMenuId);
				if (current != null)
					current.setChecked(true);
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Receives the storage permission answer. A grant runs the pending sound request for
	 * pendingTrackIndex; the pending pair is cleared whatever the answer, including for codes
	 * handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults
	)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * When returning to an expandable playlist, it re-reads the manager's status: EXPANDED expands
	 * again, and SAVED reloads the saved file with a 24-hour max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio501655_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		wasRetained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * The keys written here must match those read in onCreate exactly, including "LastBad7Html".
	 * The dialog's scroll offset is captured from the live view only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with a START intent unless a bind is already done or in flight, and
	 * registers each receiver only when its field is null. onStop nulls those fields after
	 * unregistering, so each start registers each receiver once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Paints the controls straight away; until the service connects, this shows the idle state
		// with the no_track title.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds and unregisters. Clearing titleView and seekBar forces fresh lookups later and stops
	 * the progress updater, which checks seekBar before re-posting.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio501655_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blink timer is stopped here; it starts again when the service reconnects while paused.
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch color of -1 leaves the control panel background unchanged; the swatch text color is
	 * passed on, and -1 there selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null)
				panel.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected boolean isDetailActivity() { return (false); }

	@Override
	protected void setContentView() {		setContentView(R.layout.audio_main);	}

	/**
	 * The active color comes from the swatch text color, or from the toolbar theme's primary color
	 * when it is -1. The inactive color is derived from the active one through the same theme.
	 * Play, pause, prev, next and the time and title texts get the active color; shuffle and
	 * repeat start inactive until their update methods recolor them.
	 */
	private void applyToolbarTheme(int swatchTextColor)
	{
		int toolbarTheme;
		if (swatchTextColor == -1)
		{
			toolbarTheme = ThemeUtils.getAttrResourceId(
				this,
				R.attr.toolbar_theme
			);
			if (toolbarTheme != 0)
			{
				Context themedContext = ThemeUtils.obtainTheme(
					this, toolbarTheme
				);
				activeColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
			activeColor = swatchTextColor;

		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.getAttrResourceId(
			this,
			R.attr.toolbar_theme
		);
		if (toolbarTheme != 0)
		{
			Context themedContext = ThemeUtils.obtainTheme(
				this, toolbarTheme
			);
			inactiveColor = ThemeUtils.getInactiveColor(
				themedContext, activeColor
			);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeColor);

		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}

	/**
	 * From API 23 on, writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; older versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return(Settings.System.canWrite(this));
		return (true);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog triggers the cancel listener instead.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pending pair is stored first because the rationale dialog and the system prompt answer
	 * later, through callbacks that read these fields. If permission is already granted, the sound
	 * is set at once and the pair is cleared.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio501655.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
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
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}
			// Without a rationale to show, the system prompt opens directly, and its answer
			// arrives in onRequestPermissionsResult under requestCode.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		switch (requestCode)
		{
			case REQUEST_PERMISSION_SET_RINGTONE:
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need for write-settings and, on OK, opens the system screen for this package.
	 * The result comes back to onActivityResult as REQUEST_WRITE_SETTINGS, while any other answer
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							settingsIntent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
							startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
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
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Empty or null text shows nothing; otherwise the single shared Toast gets the new text.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * True when a service is bound and holds the same list as this screen; it does not check
	 * whether audio is actually playing.
	 */
	private boolean isPlaybackActive()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * True for a non-null uri that differs from the last one whose info query failed.
	 */
	private boolean hasNewHtml(String html)
	{
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMS; the
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent loadIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.action.LOAD",
			null, this, Audio501655_PlaylistManager.class);
		loadIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501655_playlist.json");
		loadIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(loadIntent);
	}

	/**
	 * The empty metadata object is recognised by identity. With real metadata and a song title,
	 * for example item "Radio" playing "X", the title becomes "Radio", two line separators, then
	 * "X". The Shoutcast text lists online status, listeners, peak, maximum and bitrate, each on
	 * its own line.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
				item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString((metadata.online != 0) ?
					R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream info has no tag fields, so artist, album and year are cleared so that values from
		// an earlier dialog do not remain.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The task state is cleared straight away, while the dialog swap is posted so it runs on the
	 * handler's thread after the current callback returns.
	 */
	private void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
	{
		metadataTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	// Makes the service use the freshly loaded playlist, keeping the currently playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's list is not equal to the local one but isSameAs the new one, it keeps
		// the service's index while that still points at the playing item. Otherwise it looks for
		// the playing item in the new list, first by item and then by uri. For example, a playing
		// track moved from position 3 to 5 becomes index 5.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing some other list is left alone.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's player state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setTotalTimeText(String timeText)
	{
		// The time views are looked up lazily and cached; onStop does not clear these two.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The pause button shows only while playing and while the service holds this list; exactly one
	 * of play and pause is visible after the call.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		boolean showPause = playing && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Checks for the file at the path the cache service reports, and is false whenever the cache
	 * service is not bound or the name is null or empty.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Moves the local selection, then hands the list to the service and starts playing at
	 * position. If the service is not bound yet, the play intent also binds it, and the
	 * serviceBinding flag set here lets onStop unbind.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes the next title update look the view up again.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (getString(resId));
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a list, that the index is
	 * valid, that the track is not a live stream, and, for ringtones only, that the device has
	 * telephony. Each failure shows its own toast, and success hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtoneForTrack(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track =
					playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (track != null)
				{
					if (!track.type.isLiveStream())
					{
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return (("Audio").toLowerCase() + "_event");
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitleText(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Gives the manager an empty playlist carrying the path, modes and owner class before starting
	 * it. The manager reads the tracks from the four resource arrays and saves the result to the
	 * JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
			Audio501655_PlaylistManager.class
		);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio501655/playlist_939981_647135_501655";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio501655_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio501655_track_files
		);
		intent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio501655_track_titles
		);
		intent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio501655_track_descriptions
		);
		intent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio501655_track_types
		);
		intent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
			"Audio501655_playlist.json"
		);
		intent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, so the recycler keeps
	 * its adapter. It then restores the row saved by savePlaybackState and handles any pending
	 * auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio501655
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore current list scrolling position from shared preferences file
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			int listIndex = sharedPref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play needs both the list and the service. It plays only when the service is stopped
		// or is paused on another list, so it does not interrupt this list. autoPlayTrack takes
		// priority over autoPlayPending.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
					playTrackAt(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	private void stopBlinking()
	{
		// Stopping also leaves the time text visible, whichever phase the blink was in.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Without a refresh item, the request is only recorded in refreshAnimating;
	 * onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		refreshAnimating = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	/**
	 * The list to save is handed over through the manager's static current playlist, which must be
	 * set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.action.SAVE", null, this,
			Audio501655_PlaylistManager.class
		);
		intent.putExtra(
			"com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
			"Audio501655_playlist.json"
		);
		Audio501655_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Ignores every broadcast while the service holds a different list than this screen. Otherwise
	 * it maps state changes, positions, now-playing text and errors onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaybackActive())
				return;

			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button with time 0:00. Stopped
				// resets the bar and clears a real title. Playing refreshes everything. Paused
				// starts the time blink. An unknown state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the rows can reflect the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position uses the same units as the duration set as the seek bar
					// maximum, and TimeFormat turns it into the time text.
					int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; a real title that arrives while the
				// service is stopped blanks the title unless it already shows the placeholder.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else
					text = getString(R.string.no_track);
				setTrackTitleText(text);
				return;
			}
			if (!"com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)
				&& "com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
				// Error broadcasts show their message in the title line.
				String message = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitleText(message);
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
				"com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Replaces the local list with the manager's result, re-applies the stored shuffle and repeat
	 * modes, and syncs the service. A loaded list is also saved again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service gets the new list is decided before the local list is
				// replaced, by comparing the service's list with the old local one; a service
				// playing another list keeps it.
				if ((audioService == null)
					|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio501655_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A paused service that now holds this list resumes the time blink.
					if ((audioService != null) && isPlaybackActive()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
				return;
			}
			// When no usable saved file exists, it falls back to expanding from the resource
			// arrays.
			if ("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			// Same as a load, but without saving here, because the expand request already asked
			// the manager to save; the refresh animation stops whether or not a list came back.
			if ("com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null)
					|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedList = Audio501655_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null)
				{
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.r.n.b.musik.hip.hop.Audio501655.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Of the error statuses, only ERROR_EXPANDING has an effect, which is stopping the
				// refresh animation.
				String status = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Looks up the seek bar again, because onStop clears it. With this list active, it sets the
	 * range, time texts and a seek listener and starts the one-second progress updater while
	 * playing; otherwise it disables the bar and shows the idle state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaybackActive())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title is taken only when no title view is cached or the title is
					// missing or still the placeholder, so a title already on screen is kept.
					if ((titleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String posText;
					// A position of -1 shows as 0:00 with the bar at 0.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						posText = TimeFormat.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTimeText(posText);
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
						@Override
						public void onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser)
						{
							// If the user has moved the slider
							if (fromUser && (audioService != null))
							{
								if (isPlaybackActive())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
				);
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
	 * getPreferences, which keeps the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * Reads the stored mode name with SEQUENTIAL as default; a stored name that is not a
	 * ShuffleMode constant makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks
	 * apply only when prefs is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()
				)
			);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return (shuffleMode);
	}

	/**
	 * Row taps with a negative index are ignored; others play that row.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as group id and the row position as item id, which is the pair
	 * onContextItemSelected decodes. The ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(
		ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneItem && hasTelephony())
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem)
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem)
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem)
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Brings the cache entries of the playlist in line with the cached files and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Every field is read through activity, which has to be assigned before execute.
		 */
		Audio501655 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Cache availability controls pinning, and network availability controls whether
				// queued downloads start.
				boolean allowCache = NetworkUtils.isCacheAvailable();
				boolean allowDownload = NetworkUtils.isAvailable();

				if (activity.audioService != null)
				{
					boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, tracks are compared with
					// AudioItem.empty(), so no row counts as the service's current track.
					AudioItem currentTrack = isActivePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean sameItem = track.isSameAs(currentTrack);
							if (activity.audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// Pinned entries lose the pin when caching is off or their file is
								// gone; unpinned downloaded entries are pinned if their file
								// exists, and otherwise reset to NONE.
								if (cacheItem.pinned) {
									if (!(allowCache && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setPinned(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when the network allows. Rows
								// still marked PLAYING or STREAMING that are not the service's
								// current track of this list become STOPPED.
								if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() && !track.type.isLiveStream())
										activity.audioCacheService.download(track.uri);
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!isActivePlaylist || !sameItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player; when it is neither playing nor paused, the entry is
							// left unchanged.
							if (isActivePlaylist && sameItem) {
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									status = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (allowCache && activity.isCachedFilePresent(cacheItem.fileName))
										continue;
									activity.audioCacheService.setPinned(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (allowCache && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setPinned(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean result tells onPostExecute whether any entry changed.
			return (new Boolean(changed));
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean changedResult = (Boolean)result;
			if (!isCancelled() && changedResult && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder carries a reference to the service instance, which is read directly.
				// The UI is then refreshed, and the time blink resumes if the service is paused on
				// this list.
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
				serviceBound = true;
				refreshPlaybackUi();
				if ((audioService != null) && isPlaybackActive()
					&& (audioService.getState() == AudioService.PlaybackState.Paused))
					startBlinking();
				if ((playlist != null) && (audioService != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty copy of this list, the activity
					// adopts the service's instance, so both work on one object. If the service
					// has no list or an empty one, it is given this screen's list.
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					}
					// A pending autoPlayTrack plays only when the service is stopped or paused on
					// another list, while autoPlayPending plays track 0 without that check; both
					// are consumed here.
					if (autoPlayTrack >= 0) {
						boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
							playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
				updateModeIcons();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// On connect, the cache service selects "audio_cache.dat" and loads
				// "Audio501655_cache.dat" only if it was not found; on disconnect the bound flag
				// and cacheState are cleared.
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadIfNotFound("Audio501655_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheState = null;
			}
		};

	// Toggles the current time text while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick shows or hides the time text according to blinkVisible and then flips
				// it, so the text alternates between visible and invisible.
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ?
						View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Updates the bar and time text once per second and re-posts itself only while the service is
	 * playing and the seek bar is still held. A pause or onStop clearing seekBar ends the chain,
	 * and refreshPlaybackUi starts a new one.
	 */
	private Runnable progressUpdater =
		new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null) {
					if (seekBar != null) {
						int progress = audioService.getCurrentPosition();
						if (progress != -1) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						} else {
							seekBar.setProgress(progress);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	;

	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// The first fully visible row is stored, with 0 used when none is fully visible,
			// together with the player state name and current index; commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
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

	/**
	 * SHUFFLE only recolors the icon with the active color; SEQUENTIAL and any other mode reset
	 * the drawable and use the inactive color.
	 */
	public void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets and, for SHUFFLE, reshuffles the local list, then updates the service's list. The mode
	 * is persisted under PLAYLIST_MODE so getShuffleMode reads it back, and a toast is shown only
	 * for non-empty text.
	 */
	void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist =
			(audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when hasSameOrder does not report it as the local
			// list, which was just shuffled above. This avoids shuffling one list twice.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
				)
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name()
				);
				editor.commit();
			}
		}
		if ((statusText != null) && (statusText.length() > 0))
			showToast(statusText);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; the playlist, service and OFF fallbacks apply only
	 * when prefs is null, and an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()
				)
			);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return (repeatMode);
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon and persists it under
	 * REPEAT_MODE, which getRepeatMode and the menu checks read back.
	 */
	void applyRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name()
				);
				editor.commit();
			}
		}
		if ((statusText != null) && (statusText.length() > 0))
			showToast(statusText);
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS share the plain repeat
	 * drawable and differ only in color: inactive for OFF, active for ALL_TRACKS.
	 */
	public void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
}
