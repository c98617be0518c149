/*
 * An Android screen that lists a playlist of audio tracks and drives a bound AudioService through
 * play, pause, stop, previous, next, shuffle and repeat controls, with a seek bar, elapsed and
 * total time labels and a track title. onStart binds the service and registers local broadcast
 * receivers for playback, ringtone and playlist-manager events, and onStop unregisters and unbinds
 * them. The `playlist` field is either built directly from resource arrays or filled by the
 * playlist manager service through load or expand requests. The manager's broadcasts replace the
 * field and pass it to the service through syncServicePlaylist. Shuffle and repeat modes are kept
 * in shared preferences. Long-pressing a row offers track info, sharing, and setting the track as
 * a tone after permission checks.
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

public class Audio501659 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Returned as the analytics activity type, and lowercased by getEventKey to build the key
	 * "audio_event".
	 */
	private static final String PLAYER_TYPE_STRING = "Audio";

	/**
	 * Joined with PLAYLIST_LABEL as "Audio501659/playlist_939981_647135_501659" to form the
	 * builder path, both in onCreate and in expandPlaylist.
	 */
	private static final String DATA_FOLDER = "Audio501659";
	private static final String PLAYLIST_LABEL = "playlist_939981_647135_501659";
	/**
	 * File name sent to the playlist manager for load, save and expand requests, and used for the
	 * pending load intent in the download-and-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Audio501659_playlist.json";
	/**
	 * On cache service connect, CACHE_FILENAME is selected first and PLAYER_CACHE_FILENAME is then
	 * loaded only if it is not found.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYER_CACHE_FILENAME = "Audio501659_cache.dat";

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text written to the track title, kept even when the view is missing. Several handlers
	 * compare it with the no_track string to decide whether to overwrite the title, and it
	 * survives recreation through the "StatusText" key.
	 */
	private String statusText;
	/**
	 * Set when audioConnection connects and cleared in onDestroy. A disconnect only clears
	 * serviceBound, so every use first checks this field for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Assigned by cacheConnection on connect. Context-menu cache actions fall back to sending
	 * intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcaster;

	private Playlist playlist;
	/**
	 * Cancelled and dropped in onStop so that a running reconciliation stops early at its next
	 * loop check.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it, and the share actions
	 * use it for fallback text.
	 */
	int appLabelId = -1;
	private TrackInfoLoader playerConnection;

	/**
	 * Hold a tone request (code 1, 2 or 3) and its track index across the permission dialog or the
	 * system settings screen. Every path that ends the flow resets both to -1, meaning nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Initial tint values, replaced as soon as applyThemeColors runs at the end of onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound turns true on connect; bindPending turns true as soon as bindService is called.
	 * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
	 * still in progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags decide which context menu entries are added and whether the share option appears
	 * in the toolbar; onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Flipped on each blink tick, so the elapsed-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted from metadata task callbacks run on the UI
	 * thread, where dialogs may be shown or removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Registered in onStart for the ringtone service's success and error actions; neither action
	 * changes the screen here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				"com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's outcomes: a loaded or expanded list replaces `playlist`,
	 * "not loaded" starts an expand, and expand errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it compares the service's list with
				// the old activity list. It is false when no service is bound, and it stays true
				// when the service holds no list at all.
				boolean playlistsMatch = true;
				if (audioService == null || 
					 audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistsMatch = false;
				}
				
				// Read before the swap so that the modes from preferences override whatever modes
				// the loaded list carried.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// The manager hands over the list through a static slot instead of the intent;
				// null means no list is available and nothing is changed.
				Playlist incomingList = Audio501659_PlaylistManager.getCurrentPlaylist();
				if (incomingList != null) {
					playlist = incomingList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Runs before the UI refresh so the service's current track, if it is still in
					// the new list, becomes that list's current index.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back through the manager, which also makes it the
					// manager's current list.
					savePlaylist();

					// Hand the new playlist object to the service when it already holds the same list
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Redraws the controls for the new list; blinking is resumed only if the
					// service is paused on this same list.
					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			} else if ("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that nothing is saved here and the
				// playback controls are not refreshed, because expandPlaylist already asked the
				// manager to save after expanding. The spinner stops even when no list arrives.
				boolean playlistsMatch = true;
				if (audioService == null || 
					 audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistsMatch = false;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist incomingList = Audio501659_PlaylistManager.getCurrentPlaylist();
				if (incomingList != null) {
					playlist = incomingList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Hand the new playlist object to the service when it already holds the same list
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for a name it does not know.
				String errorCode = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (errorCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expand error ends the refresh spinner started by expandPlaylist;
						// load and save errors leave the screen as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into seek bar, time, title and play/pause updates, then
	 * redraws the playlist rows when the state changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are dropped unless the service's list is the same as this activity's, so
			// playback of another list does not drive this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra is the name of a PlaybackState constant; a missing extra makes
				// valueOf throw NullPointerException.
				String state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: the title takes the service's now-playing text, the
					// pause button is shown, blinking stops, and the position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar may have been cleared by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();
						// Leave a "no track" status as it is; otherwise clear the title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// A full refresh sets the bar's maximum, the position and the total time,
						// and starts the one-second progress updater.
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					// Pause shows the play button and makes the elapsed time blink.
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
				}
				// Redraws the rows so that each one's state marker follows the new playback state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position extra, defaulting to 0, which sets both the bar and the elapsed
					// label through TimeFormat.
					int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// while the service is stopped, unless the title already shows no_track; for
				// example, text arriving after a stop clears the title instead of showing a
				// finished track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && 
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
				// Errors take the title slot; a missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass over the playlist that reconciles each track's cache entry with the files on
	 * disk and with the service's live state. It returns whether any entry changed, and
	 * onPostExecute uses that to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio501659 activity;

		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Cache availability and Wi-Fi state are read once per run and applied to every
				// track.
				boolean cacheEnabled = NetworkUtils.isCacheAvailable();
				boolean wifiEnabled = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {
					// When the service plays a different list, AudioItem.empty() stands in for the
					// current item, so the service's track is not matched against rows of this
					// list.
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem():AudioItem.empty(); 
					int trackCount = activity.playlist.size();
					// The loop also checks isCancelled, so cancelling the task in onStop ends the
					// pass at the next track.
					for (int i = 0;(i < trackCount && !isCancelled());++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A pinned entry whose file is missing, or whose cache is
								// unavailable, is unpinned.
								if (cacheItem.pinned) {
									boolean offline = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (!offline) {
										activity.cacheService.setPinned(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean offline = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (offline) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only on Wi-Fi, and only for
								// downloadable items that are not live streams.
								if (wifiEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && 
									   !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || 
										cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING is set to STOPPED
									// unless it is the track the service is playing from this
									// list.
									if (!playlistsMatch || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; a stopped service leaves its status as it
							// is.
							if (playlistsMatch && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a bound service, only the pin and downloaded-state checks run,
					// because playback state cannot be read.
					int trackCount = activity.playlist.size();
					for (int i = 0;(i < trackCount && !isCancelled());++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean offline = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (!offline) {
										activity.cacheService.setPinned(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean offline = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (offline) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(dirty);
		}

		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and at least one entry changed.
		 */
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			if (!isCancelled() && b) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds share text for a track and wraps it in the listening_to format. Title "Song", artist
	 * "Band", album "Live" gives "Song (Band, Live)", and a remote item then gets " " and its uri
	 * appended. With no title, the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			boolean hasTitle = false;
			String title = item.title;
			if (title != null && 
				title.length() > 0) {
				hasTitle = true;
				nowPlaying = title;	
			}
			boolean hasArtist = false;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (artist != null && 
				 artist.length() > 0) {
				hasArtist = true;
			}
			boolean hasAlbum = false;
			if (album != null && 
				 album.length() > 0) {
				hasAlbum = true;
			}
			boolean hasYear = false;
			if (year != null && 
				 year.length() > 0) {
				hasYear = true;
			}
			// Artist, album and year are added only after a title, in that order and comma
			// separated, inside one pair of parentheses.
			if (hasTitle) {
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}
				// The uri is appended only in the titled branch; an untitled item already shows
				// its uri.
				if (item.isRemote()) {
					// Append url text if there is a track url
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[]{nowPlaying});
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks see the text that
	 * was meant to be shown.
	 */
	private void setTrackTitle(String b) {
		statusText = b;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(b);
		}
	}

	/**
	 * The time views are looked up lazily and cached; a missing view makes the call a no-op.
	 */
	private void setCurrentTime(String b) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(b);
		}
	}

	private void setTotalTime(String b) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(b);
		}
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsThenSet. If the
	 * permission is now granted, the pending tone request continues with the storage check;
	 * otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageThenSetTone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators wired up in onCreate.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this activity's list to the service and starts it at the list's
				// current index, or at 0 without a list. The return values of the two analytics
				// helpers are not used.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex():0);
					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, previous and next go to the service; otherwise
				// only the list's own cursor moves and the rows are redrawn. Toast duration 1 is
				// LENGTH_LONG.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and
				// shows the message.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all three receivers with this broadcaster.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio501659_activity_title);
		// The controls stub is inflated with the music_controls layout. An inflated id of -1
		// (View.NO_ID) lets the inflated root keep its own id, which onToolbarSwatchReady looks
		// up.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);			
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
    	// Each control is wired only if the layout contains it.
    	if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
        	playButton.setOnClickListener(this);
    	}

    	if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
    	}

    	ImageButton prevButton = ((ImageButton)this.findViewById(R.id.prev));
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}

    	ImageButton nextButton = ((ImageButton)this.findViewById(R.id.next));
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}

    	ImageButton shuffleIndicator = ((ImageButton)this.findViewById(R.id.indicator_shuffle));
    	if (shuffleIndicator != null) {
    		shuffleIndicator.setOnClickListener(this);
    	}

    	ImageButton repeatIndicator = ((ImageButton)this.findViewById(R.id.indicator_repeat));
    	if (repeatIndicator != null) {
    		repeatIndicator.setOnClickListener(this);
    	}

        // The recycler must exist in the layout, because it is used here and in several handlers
        // without a null check.
        playlistView = ((RecyclerView)findViewById(R.id.recycler));

        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (appLabelId == -1) {
        	appLabelId = AppLabels.getLabelId(this);
        }

        boolean previouslyShowingTrackInfo = false;
        // Restores track-info dialog state and the title. A track whose info was still being
        // fetched counts as showing info, so the playlist is reloaded with age 0 below.
        if (savedInstanceState != null) {
        	previouslyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = previouslyShowingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	  pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	  if (pendingTrack != null) {
        		  previouslyShowingTrackInfo = true;
        	  }
        	  trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	  trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	  trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	  trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	  trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	  trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	  trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
              statusText = savedInstanceState.getString("StatusText");
              if (statusText != null) {
                  setTrackTitle(statusText);
              }
        	  refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	  needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	  playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, not on recreation, so a rotation
        // does not start playback again; -1 means none.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrack = false;
        // When the manager is idle, an expandable list is loaded from the saved file, accepting a
        // copy up to 86400000 ms (one day) old, or with age 0 while track info is showing. A fixed
        // list is built straight from the resource arrays.
        if (!Audio501659_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio501659_track_types, R.array.Audio501659_track_files);
        	if (playlistExpandable) {
            	needsRefresh = true;
            	long maxAge = 86400000L;
            	if (!showingTrackInfo && !previouslyShowingTrackInfo) {
                    startPlaylistLoad(maxAge);
        		} else {
                    startPlaylistLoad(0);
            	}
        	} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = DATA_FOLDER + "/" + PLAYLIST_LABEL;
				builder = builder.fromResources(this, R.array.Audio501659_track_files, R.array.Audio501659_track_titles,
						R.array.Audio501659_track_descriptions, R.array.Audio501659_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
        	}
        } else {
        	// The manager is already busy; on a fresh launch the expandable flag is still computed
        	// so the refresh menu item appears, and the spinner restarts while an expand runs.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio501659_track_types, R.array.Audio501659_track_files);
            	needsRefresh = playlistExpandable;
        	}
            if (Audio501659_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar contrast color yet, so the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; its OK and cancel both clear showingTrackInfo so it is not
     * reopened after recreation. Dialog 3 is the progress spinner shown while metadata loads.
     */
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 dialog = builder
	         .setView(trackInfoView)
	         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	 public void onClick(DialogInterface dialog, int which) {
	        		 showingTrackInfo = false;
	        	 }
	         })
	         .setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	 public void onCancel(DialogInterface dialog) {
	        		 showingTrackInfo = false;
	        	 }
	         })
	         .create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
	         progressDialog.setMessage(getString(R.string.getting_track_info));
	         progressDialog.setIndeterminate(true);
	         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	 // Cancelling the spinner cancels the running metadata task, forgets the pending
	        	 // track and removes dialog 3, so onCreateDialog builds it fresh next time.
	        	 public void onCancel(DialogInterface dialog) {
	        		 // Cancel url task
	        		 if (trackInfoTask != null) {
	        			 trackInfoTask.cancel(true);
	        			 trackInfoTask = null;
	        			 pendingTrack = null;
	        			 removeDialog(3);
	        		 }
	        	 }
	         });
	         dialog = progressDialog;
			break;
		default: return super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Share is forced onto the toolbar with its icon when enabled. The refresh item is kept only
	 * for expandable lists, and a spin requested before the menu existed is started now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch so its callback does not post dialogs to a destroyed activity.
	 */
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items apply the mode and then pass the item on to the superclass. Repeat items count
	 * as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean found = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1).show();
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// Share text comes from the service's now-playing text plus the uri for remote tracks
			// when the service is prepared, otherwise from the list's current item. When both give
			// nothing, the app label is used.
			String nowPlaying = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && 
					title.length() > 0 && 
					!title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, new Object[]{title});
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && 
					 currentTrack.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + currentTrack.uri;					
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentTrack);
				}
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, appLabelId)});
			}
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
			startActivity(sendIntent);
			break;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			found = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			found = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				found = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				found = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);				
			} else {
				found = false;
			}
			break;
		default:
			found = false;
		}
		if (found) return true;
		if (super.onOptionsItemSelected(item)) return true;
		return false;
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground, and
	 * clears the flag set when a configuration change retains the instance.
	 */
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Fills a dialog just before it appears: dialog 2 receives the stored track info fields, and
	 * dialog 3 starts the metadata fetch for pendingTrack.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		  super.onPrepareDialog(id, dialog);
	  switch (id) {
	  case 2:
		  // Nothing is filled unless the dialog is meant to show and its view has been inflated.
		  if (!showingTrackInfo || trackInfoView == null) return;
		  TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
		  if (titleTextView != null) {
			  titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		  }

	    // Each of the five sections hides its heading, divider and text when its value is null or
	    // empty.
	    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
	        if (artistTextView != null) {
	        	artistTextView.setText(trackInfoArtist);
	        	artistTextView.setVisibility(View.VISIBLE);
	        }
	    } else {
	        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
	        if (artistLine != null) artistLine.setVisibility(View.GONE);
	        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
	    }

	    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    View albumLine = trackInfoView.findViewById(R.id.album_line);
	    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
	        if (albumTextView != null) {
	        	albumTextView.setText(trackInfoAlbum);
	        	albumTextView.setVisibility(View.VISIBLE);
	        }
	    } else {
	        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
	        if (albumLine != null) albumLine.setVisibility(View.GONE);
	        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
	    }

	    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    View yearLine = trackInfoView.findViewById(R.id.year_line);
	    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	    if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
	        if (yearTextView != null) {
	        	yearTextView.setText(trackInfoYear);
	        	yearTextView.setVisibility(View.VISIBLE);
	        }
	    } else {
	        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
	        if (yearLine != null) yearLine.setVisibility(View.GONE);
	        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
	    }
      
	    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
	        if (shoutcastTextView != null) {
	        	shoutcastTextView.setText(trackInfoShoutcast);
	        	shoutcastTextView.setVisibility(View.VISIBLE);
	        }
	    } else {
	        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
	        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
	        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
	    }
  
	    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
	    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
	        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
	        if (descriptionTextView != null) {
	        	descriptionTextView.setText(trackInfoDescription);
	        	descriptionTextView.setVisibility(View.VISIBLE);
		  		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		  		if (scrollView != null) {
		  			// The scroll is restored in a posted runnable so that it runs after the new
		  			// text has been laid out.
		  			scrollView.post(new Runnable() {
		  				public void run() {
		  					scrollView.scrollTo(0, trackInfoScrollY);
		  				}
		  			});
		  		}
	        }
	    } else {
	        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
	        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
	        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
	    }
	    break;
	  case 3:
		  // Files and assets are read for tags; live streams are queried for stream metadata
		  // unless their uri is the one that failed last.
		  if (this.pendingTrack != null) {
        	final AudioItem track = pendingTrack;
			if (!track.type.isLiveStream()) {
			    DialogCallback metadataListener = new DialogCallback() {
			    	@Override
			    	public void onTrackInfo(TrackInfo info) {
			    		// No tags read: the track's own title and no tags.
			    		final TrackInfo tags = info != null ? info : new TrackInfo();
			    		trackInfoTask = null;
			    		pendingTrack = null;
			    		// The callback may come from a background thread, so dialog changes are
			    		// posted to the UI thread.
			    		if (handler != null) {
			    			handler.post(new Runnable() {
			    				@Override
			    				public void run() {
			    					removeDialog(3);
			    					trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : track.title;
			    					trackInfoArtist = tags.artist;
			    					trackInfoAlbum = tags.album;
			    					trackInfoYear = tags.year;
			    					trackInfoShoutcast = "";
			    					trackInfoDescription = track.description;
			    					trackInfoScrollY = 0;
			    					showingTrackInfo = true;
			    					showDialog(2);
			    				}
			    			});
			    		}
			    	}
			    };
			    if (track.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(metadataListener);
					trackInfoTask = task;
					try {
						String filePath = track.uri; 
						String relativeFilePath = null;
						// The asset path is prefixed with the playlist folder, or ASSET_FOLDER
						// when there is no playlist; with an empty folder the uri is used as is.
						// Folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
						if (folder != null && !"".equals(folder)) {
							relativeFilePath = folder + "/" + filePath;
						} else {
							relativeFilePath = filePath;
						}
						AssetFileDescriptor afd = getAssets().openFd(relativeFilePath);
						task.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						e.printStackTrace();
			        	trackInfoTask = null;
			        	pendingTrack = null;
			        	if (handler != null) {
			        		handler.post(new Runnable() {
			        			@Override
			        			public void run() {
			        				removeDialog(3);
			        				fillTrackInfo(track, null);
			        				trackInfoScrollY = 0;
			        				showingTrackInfo = true;
			        				showDialog(2);
			        			}
			        		});
			        	}
					}
			    } else {
			    	FileInfoTask task = new FileInfoTask(metadataListener);
			    	trackInfoTask = task;
			    	task.execute(new String[]{track.uri});
			    }
			} else {
	            // A stream whose last query failed skips the network and shows empty metadata
	            // straight away.
	            if (hasNewBadHtml(track.uri)) {
	            	pendingTrack = track;
	            	StreamInfoTask.ResultListener resultListener = new StreamInfoTask.ResultListener() {
	            		@Override
	            		public void onResult(TrackMetadata metadata) {
	            			showTrackInfoDialog(track, metadata);
	            		}
	            		@Override
	            		public void onError(String html, int code) {
	            			// Remembers the failing uri so the next request for the same stream
	            			// goes straight to empty metadata.
	            			lastBadHtml = track.uri;
	            			showTrackInfoDialog(track, TrackMetadata.empty());
	            		}
	            	};
	            	StreamInfoTask task = new StreamInfoTask(resultListener);
	            	trackInfoTask = task;
	            	task.execute(new String[]{track.uri});
	            } else {
	            	showTrackInfoDialog(track, TrackMetadata.empty());
	            }
			}
		  } else {
			  // Nothing is pending, for example after the spinner was cancelled, so the progress
			  // dialog is removed.
			  if (handler != null) {
				  handler.post(new Runnable() {
					  @Override
					  public void run() {
						  removeDialog(3);
					  }
				  });
			  }
		  }
    	}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} 
				MenuItem itemToCheck = shuffleSubmenu.findItem(itemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem itemToCheck = repeatSubmenu.findItem(itemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from requestStorageThenSetTone and map to tone types 1, 2 and
	 * 4. A grant result of 0 is PERMISSION_GRANTED. The pending values are cleared afterwards in
	 * every case.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && 
		    	     grantResults[0] == 0) {
				setAsTone(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && 
				     grantResults[0] == 0) {
				setAsTone(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && 
				     grantResults[0] == 0) {
				setAsTone(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	protected void onRestart() {
		super.onRestart();
		
		// Re-syncs an expandable list with the manager's stored status: after an expand, the list
		// is expanded again; after a save, it is reloaded with the one-day age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio501659_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The dialog's scroll position is captured only while track
	 * info is showing.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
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
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	protected void onStart() {
		super.onStart();
		// Read again on each start, so a change made elsewhere takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// Flag 1 is BIND_AUTO_CREATE, so the service is created if needed. bindPending prevents a
		// second bind before the first connects.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, this.audioConnection, 1);
		}
		// Each receiver is created and registered only when its field is null, and onStop nulls it
		// after unregistering, so receivers are not registered twice.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcaster.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			filter2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcaster.registerReceiver(this.ringtoneReceiver, filter2);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter3 = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.broadcast.ERROR");
			filter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcaster.registerReceiver(this.playlistReceiver, filter3);
			}
		}
		// Brings the controls up to date with whatever the service is already doing.
		refreshPlaybackUi();
	}

	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is still saving or expanding, so a save
		// in progress is not overwritten.
		if (playlistExpandable) {
			boolean isBusy = Audio501659_PlaylistManager.isSavingOrExpanding(this);
			if (!isBusy) {
				savePlaylist();
			}
		}
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
		// Unbinds whether the connection completed or is still pending, then clears both flags so
		// the next onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		stopBlinking();
		// The cached views are dropped so the next lookups fetch them again from the current
		// layout.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means none was found, which leaves the controls background unchanged, but the
	 * contrast color is still applied.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrastColor);
	}

	/**
	 * Tints the controls: -1 takes the active color from the toolbar theme's primary color, and
	 * the inactive color is derived from the theme and the active color. Shuffle and repeat start
	 * inactive; updateShuffleIcon and updateRepeatIcon switch them to active when a mode is on.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (i != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, i));
			}
		} else {
			activeColor = foregroundColor;
		}
		inactiveColor = activeColor;
		int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (i != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, i), activeColor);
		}

		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView)this.findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)this.findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * From API 23, changing system sounds needs the user-granted WRITE_SETTINGS permission;
	 * earlier versions need no grant.
	 */
	private boolean canWriteSettings() {
		int version = Build.VERSION.SDK_INT;
		if (version >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Maps tone type 1, 2 or 4 to its display label; any other value throws
	 * IllegalArgumentException.
	 */
	private String getToneLabel(int type) {
		int resourceId = 0;
		switch (type) {
			case 4: {
				resourceId = R.string.alarm_sound;
				break;
			}
			case 2: {
				resourceId = R.string.notification_sound;
				break;
			}
			case 1: {
				resourceId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceId);
	}

	private void showToast(String message) {
		// Null or empty messages are ignored. Duration 0 is LENGTH_SHORT.
		if (message != null && 
		     message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", 0);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String getEventKey() {
		String prefix = PLAYER_TYPE_STRING.toLowerCase();
		return prefix + "_event";
	}

	/**
	 * Both buttons share one listener, which receives -1 for OK and -2 for Cancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request before any permission check, so later callbacks can find it. With storage
	 * permission already granted, the tone is set at once and the request cleared. Otherwise the
	 * user is asked, after an explanation dialog when the system advises one.
	 */
	private void requestStorageThenSetTone(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		boolean hasStoragePermission = false;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
			hasStoragePermission = true;
		}
		if (hasStoragePermission) {
			switch (requestCode) {
				case 1: {
					setAsTone(trackIndex, 1);
					break;
				}
				case 2: {
					setAsTone(trackIndex, 2);
					break;
				}
				case 3: {
					setAsTone(trackIndex, 4);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			boolean shouldShowExplanation = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				shouldShowExplanation = true;
			}
			if (shouldShowExplanation) {
				showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case -1: {
								// The stored request code is reused, so onRequestPermissionsResult
								// can tell which tone type was meant.
								ActivityCompat.requestPermissions(Audio501659.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
	}

	/**
	 * Opens the system write-settings page for this package with request code 50; onActivityResult
	 * continues the flow when the user returns.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case -1: {
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
						startActivityForResult(settingsIntent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service gives for that name.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True when the uri is non-null and differs from the last stream whose info request failed.
	 */
	private boolean hasNewBadHtml(String b) {
		boolean retVal = false;
		if (b != null && 
		     !b.equals(lastBadHtml)) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Metadata that is present and is not the TrackMetadata.empty() instance adds the current song
	 * under the track title and puts the stream status, listener counts and bitrate in the stream
	 * section. Artist, album and year are blanked, and the description comes from the track.
	 */
	private void fillTrackInfo(AudioItem track, TrackMetadata metadata) {
		String description;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + metadata.getSongTitle() : track.title;
			String status = getString(metadata.online != 0 ? R.string.metadata_status_online:R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
			String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
			String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)});
			String bitrate = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
			description = status + lineSeparator + listeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
		} else {
			trackInfoTitle = track.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private void showTrackInfoDialog(final AudioItem track, final TrackMetadata metadata) {
		// Clears the task and pending track before posting, so a later onPrepareDialog for dialog
		// 3 finds nothing pending.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Shuffles the activity's list when turning shuffle on, and gives the service's list the same
	 * mode. The service list is shuffled only when its order differs from the activity list's,
	 * which keeps a shared order in step. The mode is then stored and the message shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userVisibleMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean listsMatch = false;
				if (playlist != null) {
					listsMatch = serviceList.hasSameOrder(playlist);
				}
				if (!listsMatch) {
					serviceList.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name; commit writes synchronously before the method returns.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (userVisibleMessage != null && userVisibleMessage.length() > 0) {
			showToast(userVisibleMessage);
		}
	}

	/**
	 * The stored name wins and defaults to SEQUENTIAL when absent; an unknown stored name makes
	 * valueOf throw. The list and service fallbacks apply only when preferences cannot be
	 * obtained.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			savedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (savedShuffleMode != null) {
			return savedShuffleMode;
		}
		if (playlist != null) {
			savedShuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			savedShuffleMode = audioService.getShuffleMode();
		} else {
			savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return savedShuffleMode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on only switches the tint to the active color and keeps the current
				// drawable.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity's list, then updates the icon, stores the
	 * mode and shows the message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String userVisibleMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (userVisibleMessage != null && userVisibleMessage.length() > 0) {
			showToast(userVisibleMessage);
		}
	}
	
	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		if (savedRepeatMode != null) {
			return savedRepeatMode;
		}
		if (playlist != null) {
			savedRepeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			savedRepeatMode = audioService.getRepeatMode();
		} else {
			savedRepeatMode = Playlist.RepeatMode.OFF;
		}
		return savedRepeatMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter replaces this one, so the icon ends up tinted with
					// activeColor.
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// Single-track repeat uses the repeat-one icon in the active color; OFF and
					// any other mode use the plain icon in the inactive color.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Given playing and the service holding this list, pause is shown and play hidden; every other
	 * case shows play and hides pause.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Show pause only while this activity's playlist is the one being played
		boolean isSame = false;
		if (isPlaying) {
			if (isPlayingCurrentPlaylist()) {
				isSame = true;
			}
		}
		if (isSame) {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index, and a track that is not a live
	 * stream. Type 1, the ringtone, additionally needs a voice-capable device. When all hold,
	 * SetRingtoneService receives the item, the playlist folder and the type; each failed check
	 * shows its own toast.
	 */
	private void setAsTone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getToneLabel(type)}), 1).show();
					} else {
						if (!isVoiceCapable() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getToneLabel(type)}), 1).show();
		}
	}

	private void playTrack(int trackIndex) {
		// Tell playlist to store the current track index for later restoring
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem indexedTrack = null;
		if (adapter != null) {
			indexedTrack = adapter.getItem(trackIndex);
		}
		// Playback starts only when the adapter returns an item at that index and a service is
		// bound.
		if (indexedTrack != null) {
			if (audioService != null) {
				// Tell the audio service to start playing the requested track from the start
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);
				// Dropping the cached title view makes refreshPlaybackUi treat the title as unset
				// and rewrite it with the service's now-playing text.
				this.trackTitleView = null;
				// If the service is not bound, binding is started with the same intent, and the UI
				// refresh happens when it connects.
				if (!serviceBound) {
					bindPending = true;
					bindService(serviceIntent, audioConnection, 1);
				} else {
					refreshPlaybackUi();
				}
			} 
		} 
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) return;
		
		this.playTrack(position);
		Audio501659.getEventKey();
		Audio501659.this.getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu item id carries the track position, and the group id selects the action: 6 for
		// info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share.
		// onContextItemSelected decodes both.
		if (playlist == null || 
			!playlist.isValidIndex(position)) return;
		
		AudioItem item = playlist.getItem(position);
		int groupId = 6;
		if (item != null) {
			menu.setHeaderTitle(item.title);
	        menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		groupId = 1;
		// The ringtone entry is offered only on devices that can place calls, matching the check
		// in setAsTone.
		if (ringtoneEnabled && isVoiceCapable()) {
			menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
		}
		groupId = 2;
		if (notificationEnabled) {
			menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
		}
		groupId = 3;
		if (alarmEnabled) {
			menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		groupId = 4;
		if (shareContextEnabled) {
			menu.add(groupId, position, 0, R.string.audio_context_menu_share);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// An item id of -1 means the item does not come from a playlist row, so the superclass
		// handles it.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId) {
			case 1: {
				// Tone groups go through the write-settings step first when it is still needed,
				// and only then through the storage permission step.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetTone(1, trackIndex);
					} else {
						requestWriteSettingsThenSet(1, trackIndex);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetTone(2, trackIndex);
					} else {
						requestWriteSettingsThenSet(2, trackIndex);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetTone(3, trackIndex);
					} else {
						requestWriteSettingsThenSet(3, trackIndex);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (shareContextEnabled) {
					// Builds share text for the chosen row; a missing playlist or item shows an
					// error toast and starts no activity.
					if (this.playlist != null) {
						AudioItem selectedTrack = this.playlist.getItem(trackIndex);
						if (selectedTrack != null) {
							String nowPlaying = buildNowPlayingText(selectedTrack);
							if (nowPlaying.length() == 0) {
		      					nowPlaying = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, appLabelId)});

							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 6: {
	    		// Stores the track and shows the progress dialog; onPrepareDialog then starts the
	    		// metadata fetch for it.
	    		if (playlist != null) {
	    			AudioItem selectedTrack = playlist.getItem(trackIndex);
	    			if (selectedTrack != null) {
	    	    		selectedTrack.type.isLiveStream();
	    	    		pendingTrack = selectedTrack;
	    	    		showDialog(3);
	    			}
	    		}
	    		break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
		    		if (selectedTrack != null && 
		    			selectedTrack.isDownloadable() 
					 && !selectedTrack.type.isLiveStream()) {
						// A fresh request code per download keeps each autoplay PendingIntent
						// distinct, so one download's intent does not replace another's.
						int action = IdGenerator.next();
						
						Playlist memoryPlaylist = playlist;
						String title = selectedTrack.title;
						Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
						if (memoryPlaylist != null) {
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", memoryPlaylist.id);
						}
				        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501659_PlaylistManager.getActionPrefix());
						if (title != null && 
							!title.isEmpty()) 	{
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
						}
				        // The play intent carries a pending load request, so the playlist can be
				        // loaded from PLAYLIST_FILENAME when the intent fires.
				        Intent loadIntent = Audio501659_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
				        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent pIntent = PendingIntent.getService(this, action, playIntent, 0);
						if (pIntent != null) {
							// A bound cache service starts the download with the autoplay intent
							// directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent to
							// AudioCacheService.
							if (cacheService != null) {
								cacheService.startDownload(selectedTrack.uri, false, true, pIntent);
							} else {
								Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", selectedTrack.uri);
		    					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
		    					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pIntent);
		    					startService(serviceIntent);
							}
							Audio501659.getEventKey();
							Audio501659.this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
		    		}
				}
				return true;
			}
			case 12: {
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
		    		if (selectedTrack != null && 
		    			selectedTrack.isDownloadable() 
					 && !selectedTrack.type.isLiveStream()) {
					    if (cacheService != null) {
					    	cacheService.download(selectedTrack.uri);
					    } else {
							Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", selectedTrack.uri);
	    					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
							startService(serviceIntent);
					    }
		    		}
				}
				return true;
			}
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
		    		if (selectedTrack != null) {
					    cacheService.cancelDownload(selectedTrack.uri);
		    		}
				}
				return true;
			}
			case 14: 
			case 15: {
				this.playTrack(trackIndex);
				Audio501659.getEventKey();
				Audio501659.this.getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause and stop reach the service only when its list is this one and the row is
				// the current track.
				if (this.audioService != null && this.playlist != null && 
					 this.playlist.isSameAs(this.audioService.getPlaylist()) &&
					 this.playlist.isCurrentIndex(trackIndex)) {
		    		this.audioService.startIndex = 0;
		    		this.audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && 
					 this.playlist.isSameAs(this.audioService.getPlaylist()) &&
					 this.playlist.isCurrentIndex(trackIndex)) {
		    		this.audioService.startIndex = 0;
		    		this.audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
				return true;
			}
			case 18: {
				boolean cleared = false;
				// Rewinds the current track in the service to 0 and clears its stored progress.
				// For any other row, only the stored progress is cleared, and that needs the cache
				// service.
				if (this.audioService != null && this.playlist != null) { 
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
						 this.playlist.isCurrentIndex(trackIndex)) {
			    		this.audioService.startIndex = 0;
			    		this.audioService.setAutoResume(false);
			    		
			    		// Set service position to 0
			    		this.audioService.seekTo(0);
			    		
						if (cacheService != null) {
							cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						}
						cleared = true;
					} else if (cacheService != null) {
						cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
		    		if (selectedTrack != null) {
					    // Deletes the cached file through the bound cache service, or through a
					    // DELETE intent to AudioCacheService when it is not bound.
					    if (cacheService != null) {
					    	cacheService.deleteCachedFile(selectedTrack.uri);
					    } else {
							Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	    					serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", selectedTrack.uri);
							startService(serviceIntent);
					    }
		    		}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Reached when a tone or share group is disabled, or when share produced no intent; the
		// item still counts as handled.
		return true;
	}

	/**
	 * If the menu is not built yet, refreshSpinning records the request so onCreateOptionsMenu can
	 * start the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean animationPending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			animationPending = false;
		}
		this.refreshSpinning = animationPending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	/**
	 * Track whose info is being fetched for dialog 3; it is saved across recreation as a
	 * parcelable.
	 */
	AudioItem pendingTrack;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running metadata task, kept so that cancelling the spinner or destroying the activity can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last stream whose info request failed. It is volatile because the error callback
	 * may write it from another thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it is set for expandable lists and saved across
     * recreation.
     */
    private boolean needsRefresh;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and re-applied
     * after the text is laid out.
     */
    int trackInfoScrollY;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Track index to play once the list and the service are both ready; -1 means none.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinkController;
	private Runnable progressUpdater;

	{
		// Runs before the constructor body and sets up the service connections, the blink timer
		// and the progress updater that the lifecycle methods rely on.
		pendingTrack = null;
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoTask = null;
		lastBadHtml = null;
		playlistExpandable = false;
		pendingFirstTrack = false;
        retainingInstance = false;
        playlistView = null;
        layoutManager = null;
		refreshMenuItem = null;
		refreshSpinning = false;
   		needsRefresh = false;
        trackInfoView = null;
		showingTrackInfo = false;
		trackInfoScrollY = 0;
		playerType = PlayerType.STREAM;
		seekBar = null;
		currentTimeView = null;
		totalTimeView = null;
		trackTitleView = null;
		playButton = null;
		pauseButton = null;
		autoPlayTrack = -1;
		audioConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service instance is taken from the binder's serviceReference.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;

				refreshPlaybackUi();

				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				
				// If the service already holds the same non-empty list, this activity adopts the
				// service's object so both share the current index and state. Otherwise the
				// service receives this activity's list.
				if (playlist != null && audioService != null) {
					Playlist currentList = audioService.getPlaylist();
					if (currentList != null && currentList.size() != 0) {
						// The service already holds a playlist; adopt it when it is the same list
						if (playlist.isSameAs(currentList)) {
							playlist = currentList;
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					}
					// An auto-play track starts only if the service is stopped, or paused on a
					// different list, so playback of this list is not restarted. The request is
					// consumed either way.
					if (autoPlayTrack >= 0) {
						int trackIndex = autoPlayTrack;
						boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() ||
								(audioService.isPaused() && !listsMatch)) {
							playTrack(trackIndex);
						}
						autoPlayTrack = -1;
						pendingFirstTrack = false;
					} else {
						if (pendingFirstTrack) {
							playTrack(0);
							pendingFirstTrack = false;
						}
					}
				}
				// Refreshed after connecting, because the mode lookups can fall back to the
				// service.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Selects the shared cache file, then loads this player's cache file if it is not
				// found.
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				cacheService.selectCache(CACHE_FILENAME);
				cacheService.loadIfNotFound(PLAYER_CACHE_FILENAME);
			}

			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				playerConnection = null;
			}
		};
		blinkController = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// Each tick flips the elapsed-time label between visible and invisible, which
				// marks a paused track.
				if (Audio501659.this.currentTimeView != null) {
					int visibility = 0;
					if (blinkOn) {
						visibility = View.VISIBLE;
					} else {
						visibility = View.INVISIBLE;
					}
					currentTimeView.setVisibility(visibility);
					blinkOn = !blinkOn;					
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				// Updates the bar and elapsed label, and re-posts itself every 1000 ms while the
				// service plays. A position of -1 is passed to the SeekBar, which clamps it to its
				// minimum, and the label shows 0:00.
				if (audioService != null && seekBar != null) {
					int currentPosition = audioService.getCurrentPosition(); 
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						Audio501659.this.setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	// The incoming track list may differ from what is currently playing, so find a matching song if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The receiver calls this with `playlist` already replaced by newPlaylist. When the
		// service's list is a different version of the same list, its current track is carried
		// over. When it is a different list, the method returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's own index is kept if it still points at the playing item.
					// Otherwise the new list is searched by item and then by uri; for example, if
					// the index is -1 and the playing track is found at 4, the new list's current
					// index becomes 4.
					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no list, so the service always ends up holding
			// newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void savePlaylist() {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.action.SAVE", null, this, Audio501659_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through the manager's static slot before the SAVE request
        // starts, so the manager saves this exact object.
        Audio501659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.action.LOAD", null, this, Audio501659_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit goes to the manager unchanged; onCreate passes one day or 0, and onRestart
        // passes one day.
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, using 0 when none is fully visible, which
			// refreshPlaylistView scrolls back to. The player state name and current index are
			// stored as well. These go to the activity-private preferences, not the shared mode
			// preferences.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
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

	private void expandPlaylist() {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501659.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio501659_PlaylistManager.class);
		// Hands the manager an empty list with the same path, modes and owner for it to fill from
		// the resource arrays. The manager is asked to save after expanding, and the spinner runs
		// until an expand result or error broadcast arrives.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = DATA_FOLDER + "/" + PLAYLIST_LABEL;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio501659_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", com.r.n.b.musik.hip.hop.R.array.Audio501659_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", com.r.n.b.musik.hip.hop.R.array.Audio501659_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.r.n.b.musik.hip.hop.R.array.Audio501659_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.r.n.b.musik.hip.hop.R.array.Audio501659_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

	private SharedPreferences getAppPreferences() {
		// Mode 0 is MODE_PRIVATE. This file holds PLAYLIST_MODE and REPEAT_MODE, separate from
		// getPreferences(0), which holds scroll and playback state.
		return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", 0);
	}

	private void refreshPlaylistView() {
		if (playlistView == null) return;
		// The adapter is created on first use with this activity as its listener; later calls only
		// swap the list it shows.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501659));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		int index = 0;
		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Once both the list and the service are ready, a pending auto-play track, or otherwise
		// track 0 when pendingFirstTrack is set, starts only if the service is stopped or paused
		// on another list. With neither pending, the method returns early.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
		    			(audioService.isPaused() && !listsMatch)) {
		    		playTrack(autoPlayTrack);
		    	}
				autoPlayTrack = -1;
			} else if (pendingFirstTrack) {
				boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
		    			(audioService.isPaused() && !listsMatch)) {
		    		playTrack(0);
		    	}
			} else {
				return;
			}
			pendingFirstTrack = false;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio501659_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
      return PLAYER_TYPE_STRING;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True whenever the service holds the same list as this activity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if (audioService != null && playlist != null) {
			Playlist audioServiceList = audioService.getPlaylist();
			if (playlist.isSameAs(audioServiceList)) {
				isCurrent = true;
			}
		}
		return isCurrent;
	}
	
	private boolean isVoiceCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as voice capable; only PHONE_TYPE_NONE counts as
		// unable to place calls.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call, since onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or while the service plays another list, every control is reset
			// to its idle state and the title shows no_track.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
				return;
			}
			seekBar.setEnabled(true);
			// Before a track is prepared, only the progress is reset; duration, title and position
			// come from the service once it is prepared.
			boolean hasTrack = audioService.isPrepared();
			if (hasTrack) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when no title view is cached, no text
				// has been set, or the title shows no_track.
				if (trackTitleView == null || 
					 statusText == null || 
					 statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition(); 
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();  
				String durationString = "0:00";
				if (duration != -1) {
					durationString = TimeFormat.format(duration);
				} 
				setTotalTime(durationString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Installed on each refresh, replacing the previous listener. Only drags by the user
			// seek, and they reach the service only while it holds this list; the elapsed label
			// follows the drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
				}
			});
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Starts the blink timer that toggles the elapsed label.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// The label is made visible again after stopping, so a blink that ended while hidden does
		// not leave it invisible; nothing happens when the label has not been found.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);							
		}
	}
}
