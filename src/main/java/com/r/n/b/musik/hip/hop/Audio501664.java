/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The activity binds to the service
 * and registers three local broadcast receivers in onStart, and undoes both in onStop. Service
 * broadcasts update the seek bar, title and buttons; playlist-manager broadcasts swap in a
 * playlist that was loaded from the saved JSON file or freshly expanded. Shuffle and repeat
 * choices are written to shared preferences and read back from there, so every path that rebuilds
 * a playlist reuses them. Row context menus set a track as ringtone, notification or alarm after
 * the permission steps, share it, show a track-info dialog, or manage cached downloads.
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

import com.r.n.b.musik.hip.hop.AudioService.PlaybackState;
import com.r.n.b.musik.hip.hop.Playlist.RepeatMode;
import com.r.n.b.musik.hip.hop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons, and as item-click and context-menu listener
 * for the PlaylistAdapter rows created in refreshPlaylistView.
 */
public class Audio501664 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates: state changes, seek position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			String action = i.getAction();
			// Any broadcast is ignored while the service plays a playlist other than this
			// screen's, so that playlist's progress and state never show up here.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action))
			{
				String state = i.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				i.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the STATE extra is missing or holds an unknown name, so
				// the service must send a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Stopped:
						resetProgressBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it is not the "no track" placeholder, so
						// a screen with nothing loaded keeps showing that placeholder after a
						// stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blinker that toggles the current-time view; the other
						// states call stopBlinking, which also leaves that view visible.
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					case Preparing:
						// Preparing shows the service's now-playing text and the pause button
						// early, and resets position to 0:00 before the duration is known.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change, so per-row playing or paused markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = i.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = i.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder; while the service is stopped, any
				// other text is blanked unless the title already shows the placeholder, matching
				// the Stopped case above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text only when the broadcast carries a message.
				String errorMessage = i.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			String action = i.getAction();
			if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager service after a load, an expansion or a failure, replacing
	 * the shown playlist with the manager's current one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			String action = i.getAction();
			if ("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service
				// against the old playlist; it is also true when the service has no playlist, and
				// false when no service is bound.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes come from preferences before the swap, so the new playlist keeps the
				// user's shuffle and repeat choices instead of its stored ones.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio501664_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and player state into the new playlist
					// when it matches the one being played.
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateIndicatorsFromState();
					// Only the loaded branch saves here; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();
					// Hands the playlist over again, which covers the cases where
					// applyPlaylistToService returned early without giving it to the service.
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// After a reload the title blinker is restarted if this playlist is the paused
					// one.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio501664_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateIndicatorsFromState();
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when the manager has no current playlist, so
				// the spinner cannot stay on.
				stopRefreshAnimation();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = i.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus name; only an expansion error
					// needs UI work, namely stopping the refresh animation.
					PlaylistStatus newStatus = PlaylistStatus.valueOf(statusString);
					switch (newStatus)
					{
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

	/**
	 * These values serve as permission request codes and also as context-menu group IDs, so
	 * onContextItemSelected can switch on the group and pass it on unchanged as the request type.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; the result comes back through
	 * onActivityResult.
	 */
	private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

	/**
	 * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * Preferences file for PLAYLIST_MODE and REPEAT_MODE, kept apart from the activity-private
	 * preferences that hold list position and player state.
	 */
	private final static String prefsName = "com.r.n.b.musik.hip.hop.AudioActivity";
	private static boolean retainDefault = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static String getEventName()
	{
		// Lowercasing gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	int appLabelId = -1;
	private int toolbarColor;
	/**
	 * A pending sound request and its row index, kept while permission dialogs and the settings
	 * screen are open; -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * after the first attempt so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Syncs both indicator icons with the modes stored in preferences.
	 */
	private void updateIndicatorsFromState()
	{
		updatePlaylistMode(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SEQUENTIAL and unknown modes tint the shuffle button with activeTint, SHUFFLE with
	 * defaultTint, so the tint alone shows whether shuffle is on.
	 */
	private void updatePlaylistMode(ShuffleMode mode)
	{
		ImageButton button;

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, persists the choice and optionally toasts a message.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			boolean needShuffle = mode == ShuffleMode.SHUFFLE;
			// When both references point to one playlist, it was shuffled above and hasSameOrder
			// is true, so it is not shuffled twice; a separate service copy is shuffled only if
			// its order differs.
			needShuffle &= playlist == null || !servicePlaylist.hasSameOrder(playlist);
			if (needShuffle)
				servicePlaylist.shuffle();
		}
		updatePlaylistMode(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			setToastMessage(message);
	}

	/**
	 * OFF uses activeTint with the plain repeat icon, ONE_TRACK switches to the repeat-one icon,
	 * and ALL_TRACKS keeps the plain icon in defaultTint.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView view;

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets repeat mode on the service and the local playlist, updates the icon, persists it under
	 * REPEAT_MODE and optionally toasts a message.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			setToastMessage(message);
	}

	/**
	 * Both tints start equal; applyToolbarTheme replaces defaultTint with the theme's primary
	 * colour and activeTint with its inactive variant.
	 */
	private int activeTint = 0xdfffffff;
		private int defaultTint = 0xdfffffff;

		/**
		 * Builds share text from an item: title, then album, artist and year in parentheses, then
		 * the URI for remote items. For example title "Song", no album, artist "Band", year "1999"
		 * gives "Song (Band, 1999)". Without a title the URI is used alone. The result is wrapped
		 * in the listening_to format string.
		 */
		private String buildNowPlayingText(AudioItem audioItem)
		{
			String text = "";
			if (audioItem != null)
			{
				String title = audioItem.title;
				if (title != null && title.length() > 0)
				{
					String album, artist, year;

					album = audioItem.album;
					artist = audioItem.artist;
					year = audioItem.year;

					boolean hasAlbum, hasArtist, hasYear;

					hasAlbum = album != null && album.length() > 0;
					hasArtist = artist != null && artist.length() > 0;
					hasYear = year != null && year.length() > 0;

					if (hasAlbum || hasArtist || hasYear)
					{
						title += " (";
						if (hasAlbum)
						{
							title += album;
							if (hasArtist)
								title += ", " + artist;
							if (hasYear)
								title += ", " + year;
						}
						else if (hasArtist)
						{
							title += artist;
							if (hasYear)
								title += ", " + year;
						}
						else if (hasYear)
							title += year;
						title += ")";
					}
					if (audioItem.isRemote())
					{
						if (title.length() > 0)
							title += " ";
						title += audioItem.uri;
					}
				}
				else
				{
					// Titleless items fall back to their URI, or to an empty string when that is
					// empty too.
					String uri = audioItem.uri;
					if (uri != null && uri.length() > 0)
						title = audioItem.uri;
					else
						title = "";
				}
				text = title;
			}
			return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a pending sound request once storage write permission is held. If granted, the sound is
	 * set at once and the pending state cleared; otherwise the request type is the permission
	 * request code, and onRequestPermissionsResult finishes the job with pendingTrackIndex.
	 */
	private void requestStoragePermissionThenSet(int type, int trackIndex)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says to explain first, a confirm dialog asks the user, and only its OK
			// button triggers the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio501664.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, back or any other button drops the pending request so a
								// later result cannot act on a stale row.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Maps the request type to the matching RingtoneManager sound type.
			switch (type)
			{
				case REQUEST_PERMISSION_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * needRefresh decides whether the refresh menu item is shown; progressWhenReady remembers to
	 * start its animation once the menu exists.
	 */
	private boolean needRefresh;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	private TrackInfoLoader connectionHolder;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private boolean pendingPlaylistRefresh;
	private boolean playlistExpandable;
	private View trackInfoView;
	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent intent;

		intent = new Intent("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.action.LOAD", null, this, Audio501664_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501664_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Fills the track-info fields read by onPrepareDialog. With metadata, the song title is
	 * appended to the item title after two line separators, and a block is built listing online
	 * status, current and unique listeners, peak and max listeners, and bitrate. Artist, album and
	 * year are cleared, so those dialog sections stay hidden.
	 */
	private void applyTrackMetadata(AudioItem audioItem, TrackMetadata trackResult)
	{
		String shoutcastText;

		if (trackResult != null && trackResult != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : audioItem.title;
			shoutcastText = new StringBuilder().append(getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners))).append(lineSeparator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners))).append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Track-info state shared by the context menu, onPrepareDialog, showTrackInfo and the saved
	 * instance state; trackInfoItem is non-null while metadata is being fetched.
	 */
	AudioItem trackInfoItem;
		MetadataTask trackInfoTask;
		/**
		 * Compared by isNewHtml against a stream URI; when equal, the stream request is skipped
		 * and empty metadata is shown.
		 */
		volatile String lastBadHtml;
		int trackInfoScrollY;
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;

		boolean showingTrackInfo;

		/**
		 * Clears the fetch state at once, then posts the dialog switch to the handler, which was
		 * created on the main thread with the activity, so the loading dialog is removed and the
		 * info dialog shown there.
		 */
		void showTrackInfo(AudioItem item, TrackMetadata result)
		{
			trackInfoTask = null;
			trackInfoItem = null;
			if (handler != null)
			{
				handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_LOADING);
							applyTrackMetadata(item, result);
							// Scroll is reset so a fresh info dialog opens at its top.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewHtml(item.uri);
						}
					}
				);
			}
		}
		
	private Toast mToast = null;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
		/**
		 * On connect, adopts the service's playlist when it is non-empty and the same playlist as
		 * the local one, so both share one instance and its index; if the service has none or an
		 * empty one, it receives the local playlist. Then any pending autoplay or refresh playback
		 * runs.
		 */
		private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				serviceBound = true;
				updatePlayerUi();
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
				{
					if (titleBlinker != null)
						titleBlinker.start();
				}
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							// Auto resume is turned off each time the playlist is handed over.
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					}
					// An autoplay track wins over a pending refresh, and both flags are cleared so
					// neither fires a second time from refreshPlaylistView.
					if (autoPlayTrack >= 0)
					{
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingPlaylistRefresh = false;
					}
					else if (pendingPlaylistRefresh)
					{
						// A pending refresh starts from the first track.
						playTrack(0);
						pendingPlaylistRefresh = false;
					}
				}
				updateIndicatorsFromState();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};
		private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				cacheServiceBound = true;
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadIfNotFound("Audio501664_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheServiceBound = false;
				connectionHolder = null;
			}
		};
		private AudioServiceReceiver audioServiceReceiver;
		private PlaylistManagerReceiver playlistManagerReceiver;
		private SetRingtoneReceiver setRingtoneReceiver;
		/**
		 * Feature switches for the row context menu entries and the share action bar item.
		 */
		private boolean ringtoneEnabled = true;
		private boolean notificationEnabled = true;
		private boolean alarmEnabled = true;
		private boolean shareEnabled = true;
		private boolean shareMenuEnabled = true;
		private LocalBroadcastManager localBroadcastManager;

		private AudioService audioService;
	// Toggles the current time view while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Each tick flips the flag, so the view alternates between visible and invisible.
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private boolean titleBlinkVisible = false;
	private TextView currentTimeView;

	private TextView titleView;
		private SeekBar seekBar;
		/**
		 * Created with the activity, so posted runnables run on the main thread.
		 */
		private final Handler handler = new Handler();

		/**
		 * Updates seek bar and time and re-posts itself every 1000 ms while the service plays;
		 * once playback stops it is not re-posted and the loop ends. A position of -1 shows 0:00.
		 */
		private Runnable progressUpdater = new Runnable()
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
							seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
		private ImageButton playButton;
		private ImageButton pauseButton;

		/**
		 * Set when the activity hands over a non-configuration instance and cleared again in
		 * onPause.
		 */
		private boolean retainingInstance;
		/**
		 * Mirrors the title text; it is saved across recreation and compared with the "no track"
		 * string to decide whether the title may be replaced.
		 */
		private String statusText;

		@Override
		protected boolean getHandleCustomWindowColor()
		{
			return false;
		}
		
		@Override
		public String[] getParentClassNamesArray()
		{
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable()
		{
			// The reachability check is made with the "material" argument through a shared static
			// checker.
			return parentChecker.isReachable(this, "material");
		}

		@Override
		protected String getActivityTypeForAnalytics()
		{
			return "Audio";
		}

		@Override
		protected String getActivityTitleForAnalytics()
		{
			return getString(R.string.Audio501664_activity_title);
		}
		
		private int displayRotation = -1;
		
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
		
		/**
		 * Back from the write-settings screen: if the permission is now held and a request is
		 * pending, it continues to the storage-permission step; if not, the pending request is
		 * dropped.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			switch (requestCode)
			{
				case REQUEST_ACTION_WRITE_SETTINGS:
					if (canWriteSettings())
					{
						if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
							requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
					}
					else
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
					break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onBackPressed()
		{
			super.onBackPressed();
		}

		/**
		 * Before API 23 (M) writing system settings needs no runtime grant, so it counts as
		 * allowed.
		 */
		private boolean canWriteSettings()
		{
			boolean canWrite;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				canWrite = Settings.System.canWrite(this);
			else
				canWrite = true;
			return canWrite;
		}

		private boolean hasTelephony()
		{
			TelephonyManager telephonyManager;

			telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a
			// device with no phone radio, returns false.
			return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
		{
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(this);
			// One click listener serves both buttons and tells them apart by the button constant
			// it receives.
			builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
		}

		/**
		 * The pause button shows only while playing this screen's playlist; otherwise the play
		 * button shows. Exactly one of the two is visible after each call.
		 */
		private void updatePlayPauseButtons(boolean isPlaying)
		{
			if (isPlaying && isPlayingCurrentPlaylist())
				isPlaying = true;
			else
				isPlaying = false;
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
			{
				if (isPlaying)
					playButton.setVisibility(View.GONE);
				else
					playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
			{
				if (isPlaying)
					pauseButton.setVisibility(View.VISIBLE);
				else
					pauseButton.setVisibility(View.GONE);
			}
		}

		/**
		 * Empty or null paths and an unbound cache service count as not cached; otherwise it
		 * checks that the file at the cache service's path exists.
		 */
		private boolean isCachedFile(String path)
		{
			if (audioCacheService == null || path == null || path.length() == 0)
				return false;
			return new File(audioCacheService.getCachePath(path)).exists();
		}

		private boolean isNewHtml(String html)
		{
			return html != null && !html.equals(lastBadHtml);
		}
		/**
		 * Asks the user to open the system write-settings page for this package, keeping the
		 * request pending until onActivityResult sees the outcome.
		 */
		private void requestWriteSettingsPermission(int type, int trackIndex)
		{
			pendingPermissionRequest = type;
			pendingTrackIndex = trackIndex;
			String message = getString(R.string.write_settings_permission_request);
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Show Android Settings
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
							startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			};
			showConfirmDialog(message, onClickListener, onCancelListener);
		}
		/**
		 * Gives the service a new playlist while keeping its place. Say the service plays item X,
		 * stored at index 3 of its old list, and X sits at index 5 in the new one: the lookup by
		 * item, or by URI if that fails, moves the new list to 5 before it is handed over.
		 */
		private void applyPlaylistToService(Playlist newPlaylist)
		{
			if (audioService == null || newPlaylist == null)
				return;
			Playlist servicePlaylist;

			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// If the service's playlist differs in content and isSameAs also rejects the new
				// one, the service keeps its own playlist and nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when it points at the item the
					// service is actually on; otherwise the current item is looked up in the new
					// list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state, so rows and
				// savePlaybackState report it correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}

		/**
		 * One Toast is reused, so quick repeated taps replace its text instead of queuing many
		 * toasts.
		 */
		private void setToastMessage(String message)
		{
			if (message != null && message.length() > 0)
			{
				if (mToast == null)
					mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (mToast != null)
				{
					mToast.setText(message);
					mToast.show();
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// Inflates the control bar, wires buttons and the list, restores saved state, and then
			// either starts a playlist load or expansion or builds the playlist straight from
			// resources.
			super.onCreate(savedInstanceState);
			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			setToolbarTitle(R.string.Audio501664_activity_title);
			// The music controls live in a ViewStub; NO_ID keeps the inflated layout's own ID,
			// which onToolbarSwatchReady looks up.
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				if (stub.inflate() == null)
					stub.setVisibility(View.GONE);
			}
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setOnClickListener(this);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);
			ImageButton button = (ImageButton)findViewById(R.id.prev);
			if (button != null)
				button.setOnClickListener(this);
			button = (ImageButton)findViewById(R.id.next);
			if (button != null)
				button.setOnClickListener(this);
			button = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (button != null)
				button.setOnClickListener(this);
			button = (ImageButton)findViewById(R.id.indicator_repeat);
			if (button != null)
				button.setOnClickListener(this);
			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
			// The app label ID is resolved once and later used as share-text fallback.
			if (appLabelId == -1)
				appLabelId = AppLabels.getLabelId(this);

			boolean restoringTrackInfo;
			// Track-info dialog state, status text and menu flags come back after recreation; an
			// in-flight metadata item also counts as a track-info restore.
			if (savedInstanceState != null)
			{
				restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				showingTrackInfo = restoringTrackInfo;
				// The key must match the one written in onSaveInstanceState.
				lastBadHtml = savedInstanceState.getString("LastBad7Html");
				trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
				if (trackInfoItem != null)
					restoringTrackInfo = true;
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
				restoringTrackInfo = false;

			Intent intent = getIntent();
			// Autoplay is read only on a fresh launch, so a rotation does not start the track
			// again.
			if (intent != null && savedInstanceState == null)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
			pendingPlaylistRefresh = false;
			// Skipped while the manager is already loading or expanding, since its result will
			// arrive by broadcast.
			if (!Audio501664_PlaylistManager.isLoadingOrExpanding(this))
			{
				// Expandability is decided from the resource arrays of track types and files.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio501664_track_types, R.array.Audio501664_track_files);
				if (playlistExpandable)
				{
					needRefresh = true;
					// One day is the oldest a saved playlist may be to be reused.
					// While a track info dialog is being restored, 0 is passed instead.
					loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? Audio501664_PlaylistManager.ONE_DAY_IN_MILLISECS : 0L);
				}
				else
				{
					// Playlists that need no expansion are built at once from the resource arrays,
					// with stored shuffle and repeat modes, and shown without going through the
					// manager.
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
					builder.path = "Audio501664/playlist_939981_647135_501664";
					Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio501664_track_files, R.array.Audio501664_track_titles, R.array.Audio501664_track_descriptions, R.array.Audio501664_track_types);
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
				// On a fresh launch during manager work, the refresh flags are set from the
				// resources; after recreation the restored values are kept.
				if (savedInstanceState == null)
					needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio501664_track_types, R.array.Audio501664_track_files);
				if (Audio501664_PlaylistManager.isExpanding(this))
					startRefreshAnimation();
			}
			// Volume keys act on the music stream while the screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
				displayRotation = display.getRotation();
			// -1 makes the tints come from the toolbar theme until a swatch colour arrives.
			applyToolbarTheme(-1);
		}

		@Override
		public void onDelayedAdLoad()
		{
			super.onDelayedAdLoad();
			AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

		@Override
		protected void onPause()
		{
			super.onPause();
			// Saves list position and player state each time the screen leaves the foreground.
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
			// Only expandable playlists re-sync on return: an expanded one is expanded again, and
			// a saved one is reloaded if under a day old.
			if (playlistExpandable)
			{
				AdManager.refresh();

				PlaylistStatus status;

				status = Audio501664_PlaylistManager.readStatus(this);
				if (status == PlaylistStatus.EXPANDED)
					expandPlaylist();
				else if (status == PlaylistStatus.SAVED)
					loadPlaylist(Audio501664_PlaylistManager.ONE_DAY_IN_MILLISECS);
			}
		}

		@Override
		protected void onUserLeaveHint()
		{
		}

		@Override
		protected void setContentView()
		{
			setContentView(R.layout.audio_main);
		}

		/**
		 * Sets tints and applies them to all controls. With -1, defaultTint comes from the
		 * toolbar_theme attribute's primary colour, and stays as it was if the attribute is
		 * absent. activeTint is the theme's inactive variant of defaultTint. Shuffle and repeat
		 * get activeTint here; the mode indicator methods later choose per mode.
		 */
		private void applyToolbarTheme(int primaryColor)
						{
							if (primaryColor == -1)
							{
								int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
								if (themeResId != 0)
								{
									primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
									defaultTint = primaryColor;
								}
							}
							else
								defaultTint = primaryColor;

							activeTint = defaultTint;
							int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
							if (themeResId != 0)
								activeTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId), defaultTint);

							ImageView imageView = (ImageView)findViewById(R.id.play);
							if (imageView != null)
								imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
							imageView = (ImageView)findViewById(R.id.pause);
							if (imageView != null)
								imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
							TextView textView = (TextView)findViewById(R.id.track_title);
							if (textView != null)
								textView.setTextColor(defaultTint);
							textView = (TextView)findViewById(R.id.time_current);
							if (textView != null)
								textView.setTextColor(defaultTint);
							imageView = (ImageView)findViewById(R.id.prev);
							if (imageView != null)
								imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
							imageView = (ImageView)findViewById(R.id.next);
							if (imageView != null)
								imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
							imageView = (ImageView)findViewById(R.id.indicator_shuffle);
							if (imageView != null)
								imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
							imageView = (ImageView)findViewById(R.id.indicator_repeat);
							if (imageView != null)
								imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
							textView = (TextView)findViewById(R.id.time_total);
							if (textView != null)
								textView.setTextColor(defaultTint);

						}


		/**
		 * A swatch of -1 leaves the control bar background unchanged; the primary colour still
		 * goes to applyToolbarTheme.
		 */
		@Override
		protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
		{
			if (swatchColor != -1)
			{
				toolbarColor = swatchColor;
				LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
				if (linearLayout != null)
					linearLayout.setBackgroundColor(toolbarColor);
			}
			
			applyToolbarTheme(primaryColor);
		}

		/**
		 * Checks in order that external storage is mounted, a playlist exists, the index is valid,
		 * the item is not a live stream, and for ringtones that the device has telephony; each
		 * failure shows a toast. SetRingtoneService then does the work and reports through
		 * SetRingtoneReceiver broadcasts.
		 */
		private void setAsSound(int trackIndex, int type)
		{
			String externalStorageState;

			externalStorageState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
			{
				if (playlist != null)
				{
					AudioItem audioItem;

					if (playlist.isValidIndex(trackIndex))
						audioItem = playlist.getItem(trackIndex);
					else
						audioItem = null;
					if (audioItem != null)
					{
						if (audioItem.type.isLiveStream())
						{
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
							return;
						}
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}

		/**
		 * The view is looked up lazily and cached, so calls made before the controls exist do
		 * nothing.
		 */
		private void setCurrentTime(String time)
		{
			if (currentTimeView == null)
				currentTimeView = (TextView)findViewById(R.id.time_current);
			if (currentTimeView != null)
				currentTimeView.setText(time);
		}

		private TextView totalTimeView;

		
		private void setTotalTime(String time)
		{
			if (totalTimeView == null)
				totalTimeView = (TextView)findViewById(R.id.time_total);
			if (totalTimeView != null)
				totalTimeView.setText(time);
		}

		/**
		 * Moves the playlist to the index, hands it to the service and starts the service with the
		 * play action and that index. If no adapter, item or service is present, nothing is
		 * started even though the local index has moved. The title view is cleared so it is looked
		 * up again, and the service is bound if it is not yet, so updatePlayerUi runs on connect.
		 */
		private void playTrack(int index)
		{
			if (playlist != null)
				playlist.setCurrentIndex(index);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			AudioItem item = null;
			if (adapter != null)
				item = adapter.getItem(index);
			if (item != null && audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}

		private String getSoundTypeLabel(int type)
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
					// Only the three RingtoneManager types used above are accepted; any other type
					// throws.
					throw new IllegalArgumentException("Invalid type: " + type);
			}
			return getString(resId);
		}

		private void setTrackTitle(String text)
		{
			// statusText is stored even if the title view is not found, so it survives recreation.
			statusText = text;
			if (titleView == null)
				titleView = (TextView)findViewById(R.id.track_title);
			if (titleView != null)
				titleView.setText(text);
		}

		/**
		 * Preferences decide, defaulting to SEQUENTIAL when unset; the playlist, service and
		 * SEQUENTIAL fallbacks apply only if getAppPreferences returns null. A stored name that is
		 * not a ShuffleMode makes valueOf throw.
		 */
		private ShuffleMode getShuffleMode()
		{
			SharedPreferences prefs;
			ShuffleMode mode;

			prefs = getAppPreferences();
			if (prefs != null)
				mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
			else
				mode = null;
			if (mode == null)
			{
				if (playlist != null)
					mode = playlist.shuffleMode;
				else if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = ShuffleMode.SEQUENTIAL;
			}
			return mode;
		}

		/**
		 * Same lookup as getShuffleMode for repeat mode, defaulting to OFF.
		 */
		private RepeatMode getRepeatMode()
		{
			SharedPreferences prefs;
			RepeatMode mode;

			prefs = getAppPreferences();
			if (prefs != null)
				mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
			else
				mode = null;
			if (mode == null)
			{
				if (playlist != null)
					mode = playlist.repeatMode;
				else if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = RepeatMode.OFF;
			}
			return mode;
		}
	private SharedPreferences getAppPreferences()
		{
			return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}

		/**
		 * Writes to activity-private preferences the first fully visible row (0 if none), plus the
		 * player state and current track when a playlist exists; refreshPlaylistView scrolls back
		 * to that row.
		 */
		private void savePlaybackState()
		{
			if (layoutManager != null)
			{
				int index;

				index = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (index == RecyclerView.NO_POSITION)
					index = 0;
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				if (prefs != null)
				{
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null)
					{
						editor.putInt("listIndex", index);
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

		private boolean isPlayingCurrentPlaylist()
		{
			// True only when a service is bound and isSameAs matches this screen's playlist to the
			// service's one.
			if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()))
				return false;
			return true;
		}

		/**
		 * Creates the adapter once and later just swaps its playlist, then restores scroll.
		 * Autoplay and refresh playback run here and in the service connection callback, so they
		 * fire in whichever comes last with both playlist and service present.
		 */
		private void refreshPlaylistView()
		{
			if (recyclerView == null)
				return;
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501664));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs;

			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					int index = autoPlayTrack;
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Because && binds tighter than ||, this reads: stopped, or paused on a
					// different playlist.
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
						playTrack(index);
					autoPlayTrack = -1;
				}
				else
				{
					// Without a pending refresh nothing else is done and the flag is left as it
					// is.
					if (!pendingPlaylistRefresh)
						return;
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Starts from the top when the service is stopped, or paused on a different
					// playlist.
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
						playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}

		private void stopRefreshAnimation()
		{
			if (refreshMenuItem != null)
				MenuItemCompat.collapseActionView(refreshMenuItem);
			// Clearing the flag stops onCreateOptionsMenu from starting the animation again.
			progressWhenReady = false;
		}

		/**
		 * Sets an empty builder-made playlist as the manager's current one, then asks the manager
		 * to fill it from the resource arrays and save it afterwards; the result arrives as
		 * PLAYLIST_EXPANDED or ERROR. The application context outlives this activity.
		 */
		private void expandPlaylist()
		{
			Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501664_PlaylistManager.class);
			Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
			playlistBuilder.path = "Audio501664/playlist_939981_647135_501664";
			playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			playlistBuilder.shuffleMode = getShuffleMode();
			playlistBuilder.repeatMode = getRepeatMode();
			playlistBuilder.ownerClassName = getClass().getName();
			Audio501664_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501664_track_files);
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501664_track_titles);
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501664_track_descriptions);
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501664_track_types);
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501664_playlist.json");
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startRefreshAnimation();
		}

		/**
		 * If the refresh item does not exist yet, the wish is stored in progressWhenReady, and
		 * onCreateOptionsMenu starts the animation when it builds the menu.
		 */
		private void startRefreshAnimation()
		{
			boolean progressWhenReady = true;
			if (refreshMenuItem != null)
			{
				MenuItemCompat.expandActionView(refreshMenuItem);
				progressWhenReady = false;
			}
			this.progressWhenReady = progressWhenReady;
		}

		/**
		 * Looks the seek bar up again each call, since onStop clears it. It is enabled only while
		 * the service plays this playlist; once prepared, the max becomes the duration, times and
		 * title are filled and the one-second updater starts. Otherwise everything resets to 0:00
		 * and the "no track" title.
		 */
		private void updatePlayerUi()
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			if (seekBar != null)
			{
				if (audioService != null && isPlayingCurrentPlaylist())
				{
					seekBar.setEnabled(true);
					if (audioService.isPrepared())
					{
						seekBar.setMax(audioService.getDuration());
						// The title is replaced only while it is unset or shows the placeholder,
						// so a message such as an error is kept.
						if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
							setTrackTitle(audioService.getNowPlayingText());

						String position;
						int seekPosition;

						seekPosition = audioService.getCurrentPosition();
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							position = TimeFormat.format(seekPosition);
						}
						else
						{
							seekBar.setProgress(0);
							position = "0:00";
						}
						setCurrentTime(position);
						seekPosition = audioService.getDuration();
						if (seekPosition != -1)
							position = TimeFormat.format(seekPosition);
						else
							position = "0:00";
						setTotalTime(position);

						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000L);
					}
					else
						seekBar.setProgress(0);
					// Only user drags seek, and only while this screen's playlist is the one
					// playing; the time label follows the drag either way.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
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
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					});
					updatePlayPauseButtons(audioService.isPlaying());
				}
				else
				{
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlinking();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		private void resetProgressBar()
		{
			if (seekBar == null)
				seekBar = (SeekBar)findViewById(R.id.seekbar);
			if (seekBar != null)
				seekBar.setProgress(0);
			setCurrentTime("0:00");
		}

		/**
		 * Leaves the time view visible so a stop mid-blink does not leave it hidden; nothing
		 * happens before that view has been looked up.
		 */
		private void stopBlinking()
		{
			if (titleBlinker != null && currentTimeView != null)
			{
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The manager saves whatever playlist it holds as current, so this one is set first; the
		 * service then writes the JSON file and broadcasts PLAYLIST_SAVED or ERROR.
		 */
		private void savePlaylist()
		{
			Intent intent;

			intent = new Intent("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.action.SAVE", null, this, Audio501664_PlaylistManager.class);
			intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501664_playlist.json");
			Audio501664_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}

		/**
		 * Play sends the current index and the playlist to the service; pause and stop send their
		 * actions. Previous and next go to the service only while it plays this playlist,
		 * otherwise they just move the local index and redraw the list. Shuffle toggles, and
		 * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		 */
		@Override
		public void onClick(View view) {
			if (view != null) {
				int id = view.getId();
				if (id == R.id.play) {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
				} else if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				} else if (id == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				} else if (id == R.id.prev) {
					if (isPlayingCurrentPlaylist())
						startService(new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass()));
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.next) {
					if (isPlayingCurrentPlaylist())
						startService(new Intent(audioService.getNextAction(), null, this,
								audioService.getClass()));
					else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
						setPlaylistMode(ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
				} else if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Menu item IDs are row indices and group IDs pick the action: 1 to 3 set a sound, 4
		 * shares, 6 shows track info, 11 downloads then plays, 12 downloads, 13 cancels a
		 * download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts, 19 deletes the cached file.
		 * Every listed group returns true, even when its action was skipped.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			boolean isHandled = false;
			
			int index = item.getItemId();
			if (index != -1) {
				switch (item.getGroupId()) {
				case REQUEST_PERMISSION_RINGTONE:
					if (ringtoneEnabled) {
						// Writing a system sound needs both permissions: write settings first,
						// then storage.
						if (canWriteSettings())
							requestStoragePermissionThenSet(
									REQUEST_PERMISSION_RINGTONE, index);
						else
							requestWriteSettingsPermission(
									REQUEST_PERMISSION_RINGTONE, index);
						return true;
					}
					break;
				case REQUEST_PERMISSION_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestStoragePermissionThenSet(
									REQUEST_PERMISSION_NOTIFICATION, index);
						else
							requestWriteSettingsPermission(
									REQUEST_PERMISSION_NOTIFICATION, index);
						return true;
					}
					break;
				case REQUEST_PERMISSION_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestStoragePermissionThenSet(
									REQUEST_PERMISSION_ALARM, index);
						else
							requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
						return true;
					}
					break;
				// Shares the row's text through a plain-text send intent, falling back to the app
				// label when the text is empty.
				case 4:
					if (shareEnabled) {
						Intent intent;
						AudioItem selectedItem;

						intent = null;
						selectedItem = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(index);
							if (selectedItem == null)
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						if (selectedItem != null) {
							String text;
							text = buildNowPlayingText(selectedItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										AppLabels.getLabel(this, appLabelId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									text);
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Only records the item and opens the loading dialog; onPrepareDialog starts the
				// metadata task for it.
				case 6:
					if (playlist != null) {
						AudioItem
						item1 = playlist
						.getItem(index);
						if (item1 != null) {
							item1.type.isLiveStream();
							trackInfoItem = item1;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
					return true;
				case 11:
					// Download and Play
					if (playlist != null) {
						AudioItem item1 = playlist
								.getItem(index);
						// Only downloadable items that are not live streams can be downloaded.
						if (item1 != null && item1.isDownloadable()
								&& item1.type.isLiveStream() == false) {
							// When item is downloaded, create and send pending
							// intent to play the file
							int playIntentId = IdGenerator.next();
							Playlist audioPlaylist = playlist;
							String title = item1.title;
							Intent playIntent = new Intent(
									"com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra(
									"com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
							playIntent.putExtra(
									"com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE",
									0);
							if (audioPlaylist != null)
								playIntent
										.putExtra(
												"com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID",
												audioPlaylist.id);
							playIntent
									.putExtra(
											"com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
											Audio501664_PlaylistManager.getPrefix());
							if (title != null && title.isEmpty() == false)
								playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE",
										title);
							// The nested load intent lets the player reload the saved playlist
							// when the download finishes after this activity is gone.
							Intent loadIntent = Audio501664_PlaylistManager
									.createLoadIntent(
											this,
											"Audio501664_playlist.json");
							playIntent
									.putExtra(
											"com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent
													.getService(
															this,
															IdGenerator
																	.next(),
															loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent
									.getService(this, playIntentId,
											playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service gets the call directly; otherwise a
								// DOWNLOAD intent carrying the same autoplay PendingIntent starts
								// it.
								if (audioCacheService != null){
											audioCacheService
													.startDownload(
															item1.uri,
															false, true,
															pendingIntent);
								} else {
									Intent intent = new Intent(
											"com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.r.n.b.musik.hip.hop.extra.FROM_URI",
											item1.uri);
									intent.putExtra(
											"com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist
								.getItem(index);
						if (item1 != null && item1.isDownloadable()
								&& item1.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri);
							} else {
								Intent intent = new Intent(
										"com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.r.n.b.musik.hip.hop.extra.FROM_URI",
										item1.uri);
								intent.putExtra(
										"com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				case 13:
					if (playlist != null
							&& audioCacheService != null) {
						AudioItem item1 = playlist
								.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
							return true;
						}
					}
					break;
				// Both groups simply play the row.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null) {
						boolean isValidIndex = playlist
								.isSameAs(audioService
										.getPlaylist())
								&& playlist
										.isCurrentIndex(index);
						if (isValidIndex) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isValidIndex = playlist
								.isSameAs(audioService
										.getPlaylist())
								&& playlist
										.isCurrentIndex(index);
						if (isValidIndex) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// The current track seeks to 0 and its cached progress is reset; any other row
				// only has its cached progress reset, which needs the cache service. The list is
				// redrawn only if something was done.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isValidIndex = playlist
								.isSameAs(audioService
										.getPlaylist())
								&& playlist
										.isCurrentIndex(index);
						if (isValidIndex) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService
										.setProgress(
												playlist.getUri(index),
												0);
							isHandled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
							isHandled = true;
						}
						if (isHandled) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Uses the bound cache service when present, otherwise a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist
								.getItem(index);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item1.uri);
							} else {
								Intent intent = new Intent(
										"com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.r.n.b.musik.hip.hop.extra.FROM_URI",
										item1.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
				return true;
			} else
				isHandled = super.onContextItemSelected(item);
			return isHandled;
		}

		@Override
		public void onItemClick(int position) {
			// Negative positions are ignored.
			if (position < 0){ return; }
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}

		/**
		 * Adds the entries the selection handler understands for this row: info (group 6) when the
		 * item exists, ringtone (1) only with telephony, notification (2), alarm (3) and share
		 * (4), each with the row index as item ID.
		 */
		@Override
		public void onCreateItemContextMenu(ContextMenu menu, int index) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					AudioItem audioItem;
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						menu.setHeaderTitle(audioItem.title);
						menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
					}
					else
						menu.setHeaderTitle(R.string.audio_context_menu_title);
					if (ringtoneEnabled && hasTelephony())
						menu.add(REQUEST_PERMISSION_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
					if (notificationEnabled)
						menu.add(REQUEST_PERMISSION_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
					if (alarmEnabled)
						menu.add(REQUEST_PERMISSION_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
					if (shareEnabled)
						menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}

		/**
		 * Share is shown as an action when enabled; the refresh item exists only for expandable
		 * playlists and is remembered for the animation, which starts now if it was requested
		 * before the menu existed.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);

			boolean isRefreshNeeded;
			isRefreshNeeded = needRefresh;

			if (shareMenuEnabled) {
				MenuItem item = menu.findItem(R.id.share);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			} else
				menu.removeItem(R.id.share);

			if (isRefreshNeeded) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (progressWhenReady)
					startRefreshAnimation();
			} else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
			return super.onCreateOptionsMenu(inflater, menu, false);
		}

		@Override
		protected void onDestroy() {
			// Cancels a running metadata fetch so it cannot show a dialog after the activity is
			// gone.
			if (trackInfoTask != null) {
				trackInfoTask.cancel(true);
				trackInfoTask = null;
			}
			trackInfoItem = null;
			audioService = null;
			super.onDestroy();
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean isHandled = true;

			switch (item.getItemId()) {
			// The list position is saved before expanding so it can be restored once the new
			// playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					isHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					isHandled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					isHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.stop:
				if (audioService  != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				{
					String text;
					Intent intent;
					AudioItem nowPlayingItem;

					// Prefers the service's now-playing text, skipping the placeholder, with the
					// URI added for remote items; when the service is not prepared, it uses the
					// playlist's current item.
					text = "";
					if (audioService  != null && audioService.isPrepared())
					{
						String currentTitle;

						currentTitle = audioService.getNowPlayingText();
						if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, currentTitle);
						nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null && nowPlayingItem.isRemote())
						{
							if (text.length() > 0)
								text += " ";
							text += nowPlayingItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						text = buildNowPlayingText(playlist.getCurrentItem());
					if (text.length() == 0)
						text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
				}
				break;
			default:
				isHandled = false;
			}
			// Items not handled here are passed to the superclass.
			if (!isHandled) {
				if (super.onOptionsItemSelected(item)) {
					isHandled = true;
				}
			}

			return isHandled;
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// Checks the shuffle and repeat radio items that match the stored modes each time the
			// menu opens.
			MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
			int itemId;

			if (menuItem != null) {
				SubMenu submenu = menuItem.getSubMenu();
				if (submenu != null) {
					itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on;
					menuItem = submenu.findItem(itemId);
					if (menuItem != null)
						menuItem.setChecked(true);
				}
			}

			menuItem = menu.findItem(R.id.repeat_mode);
			if (menuItem != null) {
				SubMenu submenu = menuItem.getSubMenu();
				if (submenu != null) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					itemId = R.id.repeat_mode_off;
					switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
					}
					menuItem = submenu.findItem(itemId);
					if (menuItem != null)
						menuItem.setChecked(true);
				}
			}

			return super.onPrepareOptionsMenu(menu);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode,
				String permissions[], int[] grantResults) {
			// The request code is the sound type chosen in requestStoragePermissionThenSet; the
			// row comes from pendingTrackIndex.
			switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
			// The pending request is cleared whatever the outcome.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}

		@Override
		public Object onRetainCustomNonConfigurationInstance() {
			retainingInstance = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {

			// Keys must match those read in onCreate; the dialog scroll is captured only while the
			// info dialog is showing.
			super.onSaveInstanceState(savedInstanceState);

			if (trackInfoItem != null)
				savedInstanceState.putParcelable("GettingTrackInfo",
						trackInfoItem);
			savedInstanceState.putString("LastBad7Html", lastBadHtml);
			savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			if (showingTrackInfo && trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
			savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
			savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
			savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
			savedInstanceState.putString("TrackInfoYear", trackInfoYear);
			savedInstanceState
					.putString("TrackInfoShoutcast", trackInfoShoutcast);
			savedInstanceState.putString("TrackInfoDescription",
					trackInfoDescription);
			savedInstanceState.putBoolean("StartProgressWhenActionReady",
					progressWhenReady);
			savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
			savedInstanceState.putBoolean("PlaylistIsExpandable",
					playlistExpandable);
			savedInstanceState.putString("StatusText", statusText);
		}

		@Override
		protected void onStart() {
			Intent intent;

			super.onStart();
			// Binds to the service with the START action unless a bind is done or pending, then
			// registers the three receivers once each; onStop undoes both, so they are only active
			// while the screen is visible.
			playerType = PodcastPreferences.getPlayerType(this);
			if (!serviceBound && !serviceBinding) {
				serviceBinding = true;
				intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
			if (audioServiceReceiver == null) {
				IntentFilter intentFilter = new IntentFilter(
						"com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
				intentFilter
						.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
				intentFilter
						.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
				intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
				intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				audioServiceReceiver = new AudioServiceReceiver();
				if (audioServiceReceiver != null)
					localBroadcastManager.registerReceiver(audioServiceReceiver,
							intentFilter);
			}
			if (setRingtoneReceiver == null) {
				IntentFilter intentFilter = new IntentFilter(
						"com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
				intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				setRingtoneReceiver = new SetRingtoneReceiver();
				if (setRingtoneReceiver != null)
					localBroadcastManager.registerReceiver(setRingtoneReceiver,
							intentFilter);
			}
			if (playlistManagerReceiver == null) {
				IntentFilter intentFilter = new IntentFilter(
						"com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentFilter
						.addAction("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentFilter
						.addAction("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentFilter
						.addAction("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501664.PlaylistManager.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistManagerReceiver = new PlaylistManagerReceiver();
				if (playlistManagerReceiver != null)
					localBroadcastManager.registerReceiver(playlistManagerReceiver,
							intentFilter);
			}

			updatePlayerUi();
		}

		@Override
		protected void onStop() {
			super.onStop();

			// An expandable playlist is saved on leaving unless the manager is already saving or
			// expanding.
			if (playlistExpandable && !Audio501664_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();

			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}

			// Unbinds whether binding has finished or is still pending, so the next onStart binds
			// again.
			if (serviceBound || serviceBinding) {
				unbindService(audioServiceConnection);
				serviceBound = false;
				serviceBinding = false;
			}

			if (audioServiceReceiver != null) {
				localBroadcastManager
						.unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}
			if (setRingtoneReceiver != null) {
				localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
			}
			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.unregisterReceiver(playlistManagerReceiver);
				playlistManagerReceiver = null;
			}
			stopBlinking();
			// View references are cleared and looked up again after the next start.
			titleView = null;
			seekBar = null;
			stopRefreshAnimation();
		}

		/**
		 * The loading dialog cancels the metadata task when dismissed; the info dialog keeps its
		 * inflated view in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
		 * can read its scroll.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;

			dialog = null;
			switch (id) {
			case DIALOG_TRACK_INFO_LOADING:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog)
						.setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_TRACK_INFO_LOADING);
								}
							}
						});
				break;
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// Both dismiss paths clear the flag so the dialog is not restored
								// after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
			}
			return dialog;
		}

		/**
		 * For the info dialog, each section (artist, album, year, stream block, description) is
		 * shown with its heading and line only when its text is non-empty. For the loading dialog,
		 * a metadata task is started for trackInfoItem.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			if (id == DIALOG_TRACK_INFO) {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View heading;
					View line;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView
												.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			} else if (id == DIALOG_TRACK_INFO_LOADING) {
				AudioItem audioItem;

				audioItem = trackInfoItem;
				if (audioItem != null) {
					// Live streams are queried by URI unless it equals lastBadHtml, in which case
					// empty metadata is shown at once.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							Audio501664$16 callback;

							callback = new Audio501664$16(this, audioItem);
							trackInfoTask = new StreamInfoTask(callback);
							((StreamInfoTask) trackInfoTask)
									.execute(new String[] { audioItem.uri });
						} else
							showTrackInfo(audioItem, TrackMetadata.empty());
					} else {
						trackInfoItem = audioItem;

						Audio501664$17 callback;

						callback = new Audio501664$17(this, audioItem);
						// Assets are opened relative to the playlist folder, for example folder
						// "audio" and URI "a.mp3" give "audio/a.mp3"; an IOException clears the
						// fetch state and posts a fallback.
						if (audioItem.isAsset()) {
							trackInfoTask = new AssetMetadataTask(callback);
							try {
								String uri;
								String folder;

								uri = audioItem.uri;
								folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								((AssetMetadataTask) trackInfoTask)
										.execute(new AssetFileDescriptor[] { getAssets().openFd(
												uri) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Audio501664$18(this,
											audioItem));
							}
						} else {
							// Non-asset items are read from their URI by a file metadata task.
							trackInfoTask = new FileInfoTask(callback);
							((FileInfoTask) trackInfoTask)
									.execute(new String[] { audioItem.uri });
						}
					}
				} else if (handler != null)
					handler.post(new Audio501664$19(this));
			}
		}

	// Reconciles the cache state of each playlist item with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask
	{
		Audio501664 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// With a service, pinned entries are unpinned if storage or file is gone, unpinned
			// DOWNLOADED entries are pinned if the file exists or reset to NONE, QUEUED entries
			// are downloaded again when the network allows, and PLAYING or STREAMING entries that
			// are not current become STOPPED. The current item then takes the service state.
			// Without a service only the pin rules run. The loops stop early on cancel.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isAvailable();
				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// An empty item matches no row, so with another playlist playing no row counts
					// as current.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.containsEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (!(storageAvailable && activity.isCachedFile(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName))
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.download(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isSamePlaylist && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// cache state.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName))
										continue;
									activity.audioCacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName))
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
