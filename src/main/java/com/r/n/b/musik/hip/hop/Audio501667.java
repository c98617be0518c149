/*
 * Shows one audio playlist in a RecyclerView and controls playback by binding to AudioService in
 * onStart, unbinding in onStop, and sending it play, pause, stop, previous and next intents. An
 * expandable playlist is loaded, expanded and saved as a JSON file by Audio501667_PlaylistManager,
 * whose results come back as local broadcasts; otherwise the list is built straight from resource
 * arrays. Service broadcasts update the seek bar, times, title and buttons only while the service
 * holds a playlist that isSameAs the local one. Shuffle and repeat modes persist in shared
 * preferences, and context actions cover ringtones, sharing, caching and a track info dialog.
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
import android.content.res.AssetManager;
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

import com.r.n.b.musik.hip.hop.Playlist.RepeatMode;
import com.r.n.b.musik.hip.hop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own PlaylistAdapter listener: refreshAdapter passes this activity as the context,
 * the row click listener and the context menu listener, so onItemClick and onCreateItemContextMenu
 * receive adapter positions directly. The adapter, the local playlist and the bound service's
 * playlist must stay in step, which is why most state changes below redraw the adapter after
 * touching either playlist.
 */
public class Audio501667 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached for the material style.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private static boolean defaultFlag = true;
	
	/**
	 * Resource id of the app label, looked up once in onCreate while it is still -1; share actions
	 * format that label into the fallback text when no track text is available.
	 */
	int appLabelId = -1;
	/**
	 * Pending ringtone request kept across the asynchronous settings screen, rationale dialog and
	 * permission callback. The code is 1, 2 or 3 and the position is the playlist index; both
	 * return to -1 once the request runs, is denied or is cancelled, and onActivityResult retries
	 * only when both are set.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackPosition = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state, and the Stopped handling compares it with the no_track string so
	 * that a no-track message is not blanked.
	 */
	private String statusText;
	/**
	 * One reused Toast, so rapid shuffle or repeat toggles replace the visible message rather than
	 * queuing a new toast for each tap.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Colour for active icons, time labels and the title, replaced by applyToolbarTheme during
	 * onCreate and again when a toolbar swatch arrives; tintColor below starts equal and becomes
	 * the inactive shade used by the shuffle and repeat indicators in their off state.
	 */
	private int defaultIconColor = -536870913;
	private int tintColor = -536870913;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
	 * bindService is called. onStart binds only when both are false, so a second start while a
	 * bind is still pending does not bind twice, and onStop unbinds when either is true and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop,
	 * so the null checks in onStart register each of them once per visible period.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set while cacheConnection is connected. The download and delete context actions call
	 * audioCacheService directly when it is non-null and otherwise start AudioCacheService with an
	 * intent, so those actions still work while it is unset.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private TrackInfoLoader cacheObserver;
	/**
	 * Flipped by every blinker tick; the tick shows the current time label when it is true and
	 * hides it when false, so paused playback makes the label blink.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from metadata task callbacks change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means nothing to play. Whichever of onServiceConnected and refreshAdapter first sees both
	 * the service and the playlist acts on it and resets it to -1, so it is consumed once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Inflated track info layout of dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text. Saved with the instance state while dialog 2 is
	 * showing, restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info
	 * is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text of the track info dialog sections; setTrackInfo writes them, onPrepareDialog shows each
	 * section only when its text is non-empty, and all of them survive recreation through the
	 * saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should show content; set before showDialog(2) and cleared by its OK
	 * button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. Saved as a parcelable, and
	 * its presence on restore makes onCreate pass a max age of 0 to loadPlaylist.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * Uri of the last live stream whose info request reported an error; dialog 3 skips a new
	 * request for that same uri and shows empty info at once. Marked volatile; it is written by a
	 * task callback and read when dialog 3 is prepared.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track arrays describe a playlist that goes through Audio501667_PlaylistManager;
	 * onCreate, onStop and onRestart use it to choose between the load, expand and save path and
	 * building the list directly. It is saved with the instance state because onCreate skips
	 * recomputing it on a restored instance while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service and playlist are both available; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	private AudioService audioService;
	/**
	 * Receives the AudioService binder. Because the playlist may have been built before or after
	 * the connection, onServiceConnected reconciles the two lists and then handles any pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; the result of get() is
			// checked for null below before any call on it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first from the service alone, so the seek bar, times and
			// buttons reflect the connected service before the playlists are reconciled.
			updateControls();
			if (audioService != null) {
				// A service paused on this very playlist restarts the blinking time label that
				// onStop stopped.
				if (isServiceOnPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			// Reconciliation: when the service already holds a non-empty list that isSameAs the
			// local one, the activity adopts the service's instance and points the adapter at it,
			// so both sides share the current index and state; when the service list is null or
			// empty, the local list is handed over. A non-empty service list for another playlist
			// is left in place.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over or adoption resets startIndex to 0 and turns auto resume
						// off on the service.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// Pending autoplay runs only when the service is stopped, or paused on a different
				// playlist; a service that is playing, or paused on this playlist, is left alone.
				// Example: launched with AutoPlayTrack 3 while the service is paused on this list,
				// nothing plays and the request is dropped; with the service stopped, track 3
				// starts. The request is cleared in both cases.
				if (autoPlayTrack >= 0) {
					boolean wasOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !wasOnPlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored modes, which may differ from what the service
			// list carried.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is told which cache file to use before loadIfNotFound runs, so the
			// load targets the selected cache.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio501667_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	/**
	 * Blink callback driven by BlinkTimer between startBlinking and stopBlinking; stopBlinking
	 * forces the label back to visible, so it does not stay hidden when blinking ends halfway
	 * through a cycle.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(TextView.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(TextView.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Self-rescheduling progress loop. Each run copies the service position into the seek bar and
	 * the current time label, then posts itself again 1000 ms later on the seek bar only while the
	 * service reports playing, so pausing or stopping ends the loop and updateControls starts it
	 * anew.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00 instead of a formatted time.
					if (position != -1) {
						String s = TimeFormat.format(position);
						seekBar.setProgress(position);
						setCurrentTimeText(s);
					}
					else {
						String s = "0:00";
						seekBar.setProgress(position);
						setCurrentTimeText(s);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefresh;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens for up navigation come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchTitleTextColor, int swatchBodyTextColor) {
		// -1 means no swatch title colour; the control bar keeps its background in that case.
		if (swatchTitleTextColor != -1) {
			toolbarColor = swatchTitleTextColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// The body colour, possibly -1, is passed on; applyToolbarTheme falls back to the toolbar
		// theme's primary colour for -1.
		applyToolbarTheme(swatchBodyTextColor);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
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

	/**
	 * Handles results of the playlist manager service: loaded, not loaded, expanded, saved and
	 * error. Loaded and expanded both install the manager's current playlist as the local one; not
	 * loaded starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before the local list is replaced: true when the service has no
				// playlist or holds one that isSameAs the old local list. Only then is the new
				// list given to the service, so a service busy with another playlist is not
				// switched over.
				boolean wasOnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat and shuffle modes come from preferences and are stamped onto the freshly
				// loaded list, so the user's current choice wins over whatever the file stored.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio501667_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist runs before the adapter refresh because it may move the new
					// list's current index onto the track the service is playing.
					applyPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back with the current modes. The expanded branch
					// does not save here, since expandPlaylist already asks the manager to save
					// after expanding.
					savePlaylist();
					if (wasOnPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Controls and blinking are brought in line after the swap, in the same way as
					// in onServiceConnected.
					updateControls();
					if (audioService != null) {
						if (isServiceOnPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt by expansion instead.
				expandPlaylist();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasOnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio501667_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasOnPlaylist) {
						// We were on the playlist before, so give the playlist to the service now.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops whether or not a playlist came back.
				stopRefreshProgress();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum constant name; valueOf throws
				// IllegalArgumentException for a name that is not a PlaylistStatus constant. Of
				// the error kinds only ERROR_EXPANDING has a visible effect, ending the refresh
				// spinner.
				String statusName = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Every service broadcast is ignored unless the service currently holds a playlist that
	 * isSameAs the local one, so events about another playlist never touch this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServiceOnPlaylist()) {
				if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
					intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					// The STATE extra must be present and name a PlaybackState constant;
					// Enum.valueOf throws for null or an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing: title taken from the service, pause button shown, blinking
						// stopped, and the seek bar and time reset to zero before the new track
						// reports a position.
						case Preparing: {
							if (audioService != null) {
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							// onStop sets seekBar to null, so it is looked up again here.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							// After a stop the title is blanked, except when it already shows the
							// no_track text. Example: statusText is a listening-to line, so it
							// becomes an empty string; statusText equals no_track, so it stays;
							// statusText is null, so nothing changes.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						}
						// Playing refreshes all controls, which also sets the seek bar maximum and
						// starts the progress loop.
						case Playing: {
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						// Paused shows the play button and makes the current time blink.
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						default: {
							break;
						}
					}
					// Rows are redrawn after every state change so their per-track display follows
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek bar and the label both follow the position carried by the
						// broadcast, with 0 used when the extra is missing.
						int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
                else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. Non-empty text is replaced by an
                    // empty string while the service is stopped and the title does not already
                    // show no_track, matching the Stopped handling above.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the track title.
                    String errorMessage = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title followed by the non-empty parts among artist,
     * album and year in parentheses, joined by commas, plus the uri after a space for remote
     * items. Without a title only the uri is used, with no remote suffix. The result goes through
     * the listening_to format string. Example: title Song, no artist, album B, year 1999 gives
     * Song (B, 1999); artist A alone gives Song (A).
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // For a remote item the uri is appended, so a shared line points at the stream or
                // file.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXTMENU_GROUP_ID_VIEW_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXTMENU_GROUP_ID_SET_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(CONTEXTMENU_GROUP_ID_SET_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(CONTEXTMENU_GROUP_ID_SET_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXTMENU_GROUP_ID_SHARE, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids name the context action while the item id carries the playlist index.
     * onCreateItemContextMenu adds only the first five kinds, and onContextItemSelected handles
     * all of them.
     */
    private static final int CONTEXTMENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_ID_VIEW_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_ID_PLAY_VIA_URI = 14;
    private static final int CONTEXTMENU_GROUP_ID_PLAY_VIA_STREAM = 15;
    private static final int CONTEXTMENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_ID_STOP = 17;
    private static final int CONTEXTMENU_GROUP_ID_REWIND = 18;
    private static final int CONTEXTMENU_GROUP_ID_DELETE_CACHED_FILE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXTMENU_GROUP_ID_PLAY_VIA_URI: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXTMENU_GROUP_ID_PLAY_VIA_STREAM: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of a service
                // playlist that isSameAs the local one; otherwise the command would reach an
                // unrelated track. The command is sent as a service intent rather than a direct
                // call.
                case CONTEXTMENU_GROUP_ID_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_ID_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind: for the service's current row the player seeks to 0 and the cached
                // progress is reset; for other rows only the cached progress is reset, which needs
                // the cache service. Rows are redrawn only when something changed.
                case CONTEXTMENU_GROUP_ID_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            needRefresh = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Track info: the item is parked in pendingItem and progress dialog 3 is shown;
                // onPrepareDialog for id 3 starts the metadata fetch that later opens dialog 2.
                case CONTEXTMENU_GROUP_ID_VIEW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm use request codes 1, 2 and 3. The system write
                // settings permission is checked first; without it the user is asked to grant it,
                // and onActivityResult resumes the request.
                case CONTEXTMENU_GROUP_ID_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_ID_SET_NOTIFICATION_SOUND: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_ID_SET_ALARM_SOUND: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Shares a single row as a plain text intent with the item's now-playing text, or
                // shows a toast naming the failure when there is no playlist or no item at that
                // index.
                case CONTEXTMENU_GROUP_ID_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        int errorStringId = 0;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                String nowPlayingText = buildNowPlayingText(playlistItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorStringId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        else {
                            if (errorStringId != 0) {
                                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download applies only to downloadable items that are not live streams. A bound
                // cache service is called directly; otherwise AudioCacheService is started with a
                // DOWNLOAD intent and AUTOPLAY false.
                case CONTEXTMENU_GROUP_ID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.uri);
                                    }
                                    else {
                                        String fromUri = playlistItem.uri;
                                        Intent downloadIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", fromUri);
                                        downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Download and play: a play intent for this track index and playlist is wrapped in
                // a PendingIntent and handed to the cache along with the download, as the
                // AUTOPLAY_INTENT extra or through startDownload. The play intent also carries a
                // PendingIntent that starts a load of the playlist JSON file.
                case CONTEXTMENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.type.isLiveStream()) {
                                    // PendingIntents with matching intents and matching request
                                    // codes are treated as the same one, and extras do not count
                                    // in that match; IdGenerator.next() gives each a fresh request
                                    // code so the track index and title extras are not replaced by
                                    // an earlier request's.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentList = playlist;
                                    String title = playlistItem.title;
                                    Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                                    if (currentList != null) {
                                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", currentList.id);
                                    }
                                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio501667_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio501667_PlaylistManager.createLoadIntent(this,
                                            "Audio501667_playlist.json");
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent playPendingIntent = PendingIntent.getService(this,
                                            requestCode, playIntent, 0);
                                    // A null PendingIntent ends in an error toast, and nothing is
                                    // downloaded.
                                    if (playPendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(playlistItem.uri, false, true, playPendingIntent);
                                        }
                                        else {
                                            String fromUri = playlistItem.uri;
                                            Intent downloadIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", fromUri);
                                            downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancel reaches only a bound cache service; there is no intent path for it.
                case CONTEXTMENU_GROUP_ID_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXTMENU_GROUP_ID_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            }
                            else {
                                String fromUri = playlistItem.uri;
                                Intent deleteIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", fromUri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501667_activity_title);
    }

    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Installs the local playlist in the list view: creates the adapter on first use and otherwise
     * swaps its playlist, then scrolls to the saved listIndex. If the service is bound it also
     * consumes pending autoplay with the same stopped-or-paused-elsewhere rule as
     * onServiceConnected. With neither autoplay request pending it returns early and leaves
     * autoPlayPending unchanged.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio501667));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is written by savePlaybackState; 0 is used when nothing was stored
                // yet.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean wasOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !wasOnPlaylist)) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    }
                    else if (autoPlayPending) {
                        boolean wasOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !wasOnPlaylist)) {
                            playTrackAt(0);
                        }
                    }
                    else {
                        return;
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from preferences with OFF as the default; valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive tint; SHUFFLE recolours the current icon
     * with the active colour without replacing the drawable; any other mode is drawn like
     * SEQUENTIAL.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = tintColor;
            switch (mode) {
                case SEQUENTIAL: {
                    color = tintColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service list and preferences, then shows the
     * toast unless the message is null or empty. Choosing SHUFFLE reorders the local list first;
     * the service list is shuffled only when its order then differs from the local one, so a list
     * that already has the local order is not shuffled a second time. Choosing SEQUENTIAL only
     * sets the mode field and reorders neither list.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean wasOnPlaylist = (playlist != null) ? (servicePlaylist.hasSameOrder(playlist)) : false;
                if (!wasOnPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the choice is stored before the toast shows.
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active colour, ALL_TRACKS the plain icon in the active colour, and any other mode falls back
     * to the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = tintColor;
            switch (mode) {
                case OFF: {
                    color = tintColor;
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The repeat mode goes straight to the service, which may hold a different list object, and
     * onto the local list, then into preferences so it survives restarts and is stamped onto lists
     * loaded later.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Reuses the single toast: created once with empty text, then its text is replaced and it is
     * shown again; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected. With no
     * service playlist, the new list is handed over directly. If the service list neither equals
     * the local list nor isSameAs the new one, the method returns and the service keeps its own
     * playlist. When the service list equals the local list, only the player state is copied
     * before the hand-over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is kept if the item there matches the
                    // service's current item; otherwise the new list is searched for that item,
                    // then for its uri. Example: service index 4 holds the playing item, so the
                    // new list selects 4; if index 4 holds something else and the playing uri sits
                    // at 6 in the new list, 6 is selected.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the screen: inflates the music controls stub, wires the control buttons, restores
     * dialog and refresh state, reads autoplay on a fresh launch, and obtains the playlist. When
     * the manager is idle, an expandable list is loaded from its JSON file and a plain one is
     * built from resource arrays; while the manager is loading or expanding, only the expandable
     * flag and the refresh spinner are handled here and a manager broadcast supplies the list
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501667_activity_title);
        boolean showingErrorOrProgress = false;
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view and its layout manager are set up before any playlist path below calls
        // refreshAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Restores what onSaveInstanceState wrote. A saved pendingItem means a track info fetch
        // was in progress, which later selects a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingErrorOrProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back on screen immediately.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation after rotation does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The playlist is sourced here only when the manager is idle; otherwise its running load
        // or expansion will deliver a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Audio501667_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio501667_track_types,
                    R.array.Audio501667_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The saved file is accepted up to 86400000 ms, that is 24 hours; a max age of 0
                // is passed instead when a track info dialog or fetch is being restored.
                long maxAge = (showingTrackInfo || showingErrorOrProgress) ?
                        0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously from four parallel resource arrays
                // of files, titles, descriptions and types, with modes taken from preferences and
                // this class recorded as the owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501667/playlist_939981_647135_501667";
                Playlist.PlaylistBuilder tracksBuilder = builder
                        .fromResources(this,
                                R.array.Audio501667_track_files,
                                R.array.Audio501667_track_titles,
                                R.array.Audio501667_track_descriptions,
                                R.array.Audio501667_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh instance the expandable flag is recomputed; on recreation it was restored
            // from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio501667_track_types,
                        R.array.Audio501667_track_files);
            }
            if (Audio501667_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // A content ad is loaded into its layout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Binds to AudioService and registers the three local receivers; onStop undoes both, so they
     * are active only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running. onServiceConnected arrives asynchronously, so the updateControls call at
            // the end of this method first runs without a service.
            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Persists an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters the receivers, and drops the cached seek bar and title
     * views so they are looked up fresh on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio501667_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also happens when a bind is only pending, so the connection is not left
            // registered.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Scroll position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, with -1 meaning none and stored as 0, and for a loaded
     * playlist its player state name and current index, in the activity's own preferences;
     * refreshAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Cancels any metadata fetch still running and drops the pending item and the service
     * reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs the local one; most
     * control paths use this to choose between commanding the service and acting locally.
     */
    private boolean isServiceOnPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Control bar clicks. Play hands the local list to the service and starts it at the list's
     * current index. Previous and next go to the service when it is on this list; otherwise they
     * only move the local selection without starting playback. Shuffle toggles, and repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX",	(playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both time setters look their view up lazily and cache it; a missing view is skipped.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Starts the blink timer; stopBlinking below also forces the time label visible and is skipped
     * when the label was never looked up.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * hide true means playback is running: play is hidden and pause shown, but only when the
     * service is on this list. Example: hide true while the service plays another list leaves play
     * visible and pause gone, so the buttons do not offer control over playback of a different
     * list.
     */
    private void updatePlayPauseButtons(boolean hide) {
        boolean hidePlay = hide && isServiceOnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        boolean showPause = hidePlay;
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects index in the local list and, when the adapter has an item there and the service
     * reference exists, hands the list to the service and starts it at that index. If the
     * connection is not marked bound, the same intent is used to bind again and updateControls is
     * left to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the title view to be looked up again on the next setTrackTitle.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                    return;
                }
                updateControls();
            }
        }
    }

    /**
     * Records the text as statusText before updating the lazily found title view, so the text is
     * kept even when the view is not there.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the control bar from the service; the seek bar is always looked up again since
     * onStop clears it. When the service is on this list the bar is enabled and, if prepared, its
     * maximum is the duration, the title is filled when none is shown, times are set and the
     * progress loop starts if playing. Otherwise every control returns to its idle state and the
     * title reads no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTimeStr = "0:00";
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeStr = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeStr);

                    int duration = audioService.getDuration();
                    String totalTimeStr = "0:00";
                    if (duration != -1) {
                        totalTimeStr = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTimeStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service still holds this list; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServiceOnPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    } 

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { 
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { 
                    }
                });
                // The buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String text = getString(R.string.no_track);
                setTrackTitle(text);
                stopBlinking();

                // Rows are redrawn so they reflect the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Marks a configuration change in progress; the next onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog content, the fetch state, the refresh flags and the title. The
     * dialog's scroll offset is written only while the dialog is showing; otherwise no offset is
     * stored and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * On return from the background an expandable list is refreshed from the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads the file accepting up to 24 hours of
     * age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501667_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh entry exists only when
     * needRefresh is set; if a refresh started before the menu existed, refreshPending is true and
     * the spinner is started now on the found item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Options menu. Repeat entries need a local playlist and otherwise fall through to the
     * superclass. The result is true when the item was handled here or by the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Share text comes first from a prepared service: its now-playing text unless
                // empty or no_track, plus the uri of a remote current item. Without a prepared
                // service the local current item's text is built. An empty result falls back to
                // the app label.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            text = buildNowPlayingText(item2);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll state first, then rebuilds the list by expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return (handled) ? true : ((super.onOptionsItemSelected(item)) ? true : false);
    }

    /**
     * Starts a fresh expansion: a new empty list with this screen's path, modes and owner is
     * registered as the manager's current playlist, then the manager is started with the resource
     * ids of the four track arrays and the JSON file name, saving after expansion. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio501667_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501667/playlist_939981_647135_501667";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The receiver later reads the result back through getCurrentPlaylist.
        Audio501667_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501667_track_files);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501667_track_titles);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501667_track_descriptions);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501667_track_types);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501667_playlist.json");
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the JSON playlist, passing the maximum file age in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent loadIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.action.LOAD",
                null, this, Audio501667_PlaylistManager.class);
        loadIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501667_playlist.json");
        loadIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMilliseconds);
        startService(loadIntent);
    }

    /**
     * The list to save is passed through the manager's static current playlist, set just before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501667.PlaylistManager.action.SAVE",
                null, this, Audio501667_PlaylistManager.class);
        saveIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501667_playlist.json");
        Audio501667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm sound (4) through
     * SetRingtoneService. External storage must be mounted, the index must hold an item, live
     * streams are rejected, and type 1 additionally needs telephony; each failure shows a toast
     * and stops.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String extStorageDir = Environment.MEDIA_MOUNTED;
        if (!extStorageDir.equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasTelephony() || ringtoneType != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers translate request code 3 to type 4 before calling.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textId = 0;
        switch (ringtoneType) {
            case 1: {
                textId = R.string.ringtone;
                break;
            }
            case 2: {
                textId = R.string.notification_sound;
                break;
            }
            case 4: {
                textId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(textId);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * path exists.
     */
    private boolean isCacheFilePresent(String filename) {
        boolean found = false;
        if (audioCacheService != null) {
            if (filename != null) {
                if (filename.length() > 0) {
                    String fullPath = audioCacheService.getCachePath(filename);
                    File file = new File(fullPath);
                    if (file.exists()) {
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Stores the pending request, then explains the need for the write settings permission. OK
     * opens the system settings page for this package with request code 50, read by
     * onActivityResult; cancel, back or any other button clear the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        permissionTrackPosition = position;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                        Audio501667.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackPosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogClickListener, cancelClickListener);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean saved = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            saved = Settings.System.canWrite(this);
        }
        return saved;
    }

    /**
     * True for a non-null uri that differs from the last uri whose stream info failed; null gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastBadHtml);
        }
        return result;
    }

    // Permission request codes 1, 2 and 3 stand for ringtone types 1, 2 and 4.
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        // The pending request is stored first, because the rationale dialog and the permission
        // callback finish the work later from these fields.
        permissionRequestCode = ringtoneType;
        permissionTrackPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog precedes the request when the platform
        // advises one; OK requests the permission with permissionRequestCode as the request code
        // so onRequestPermissionsResult can tell the type. With permission, codes 1, 2 and 3 run
        // as types 1, 2 and 4 and the pending state is cleared.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                };
                                ActivityCompat.requestPermissions(Audio501667.this,
                                        permissions, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogClickListener, cancelClickListener);
            }
            else {
                String[] permissions = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                ActivityCompat.requestPermissions(this,
                        permissions, ringtoneType);
                // requestPermissions() is asynchronous and the callback is onRequestPermissionsResult().
            }
        }
        else {
            switch (ringtoneType) {
                case 1: {
                    setRingtoneFromItem(position, 1);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(position, 2);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(position, 4);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackPosition = -1;
        }
    }

    /**
     * Request code 50 returns from the write settings page. If writing is now allowed and a
     * request is pending, it runs again through setRingtoneWithPermission, which next checks
     * storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1) {
                    if (permissionTrackPosition != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackPosition);
                    }
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching type for permissionTrackPosition when the first result is
     * granted; an empty result array counts as denial. Other codes go to the superclass. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackPosition = -1;
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with playback,
     * returning whether anything changed so onPostExecute can redraw the rows. It reads activity
     * state from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio501667 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // Network availability is checked once per run. With the service bound, each row
                // is also compared with the service's current item.
                boolean allowFileCaching = NetworkUtils.isCacheAvailable();
                boolean allowFileDownloading = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean wasOnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service plays this list;
                    // otherwise AudioItem.empty() is compared instead.
                    AudioItem currentItem = wasOnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean isCached = activity.audioCacheService.containsEntry(filename);
                            if (isCached) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(filename);
                                // A pinned entry without a cache file, or with caching
                                // unavailable, is unpinned. An unpinned DOWNLOADED entry is pinned
                                // when its file exists and reset to NONE when it does not.
                                if (ci.pinned) {
                                    boolean haveCacheFile = allowFileCaching && activity.isCacheFilePresent(ci.fileName);
                                    if (!haveCacheFile) {
                                        activity.audioCacheService.setPinned(filename, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveCacheFile = allowFileCaching && activity.isCacheFilePresent(ci.fileName);
                                    if (haveCacheFile) {
                                        activity.audioCacheService.setPinned(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // QUEUED entries start downloading when the network allows it and
                                // the item is downloadable and not live. PLAYING or STREAMING
                                // marks on rows other than the service's current track are turned
                                // into STOPPED.
                                if (allowFileDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!wasOnPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on whether the service streams, or PAUSED while paused.
                            if (wasOnPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and file checks run; playback states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCached = activity.audioCacheService.containsEntry(filename);
                            if (isCached) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(filename);
                                if (ci.pinned) {
                                    boolean haveCacheFile = allowFileCaching && activity.isCacheFilePresent(ci.fileName);
                                    if (!haveCacheFile) {
                                        activity.audioCacheService.setPinned(filename, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveCacheFile = allowFileCaching && activity.isCacheFilePresent(ci.fileName);
                                        if (haveCacheFile) {
                                            activity.audioCacheService.setPinned(filename, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in refreshPending and
     * onCreateOptionsMenu starts the spinner later. Example: onCreate resumes an expansion before
     * the menu is built, so refreshPending becomes true.
     */
    private void startRefreshProgress() {
        boolean started = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            started = true;
        }
        refreshPending = !started;
    }

    /**
     * Collapses the spinner if present and clears any remembered start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Reports telephony unless the device states a phone type of none; a missing telephony manager
     * counts as present.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Chooses the active colour, from the swatch or, for -1, from the toolbar theme's primary
     * colour when that theme attribute is set, and derives the inactive tint from the theme;
     * without the theme attribute the tint equals the active colour. It then colours the control
     * bar, with shuffle and repeat in the inactive tint until their indicators are updated.
     */
    private void applyToolbarTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.obtainTheme(this, theme);
                int primaryTextColor = ThemeUtils.getPrimaryColor(context);
                defaultIconColor = primaryTextColor;
            }
        }
        else {
            defaultIconColor = bodyTextColor;
        }
        tintColor = defaultIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.obtainTheme(this, theme);
            int secondaryTextColor = ThemeUtils.getInactiveColor(context, defaultIconColor);
            tintColor = secondaryTextColor;
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(defaultIconColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultIconColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultIconColor);
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is an indeterminate progress dialog
     * during the metadata fetch. A managed dialog is created once and reused until removeDialog,
     * while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog so the next request creates it anew.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog; 
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the artist, album, year, stream status and description sections shows
                // its heading, divider and text only when the text is non-empty and hides all
                // three otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                            titleText.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoucastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoucastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoucastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoucastHeading != null) {
                                shoucastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoucastLine != null) {
                                shoucastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoucastTextView != null) {
                                shoucastTextView.setText(trackInfoShoutcast);
                                shoucastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoucastHeading != null) {
                                shoucastHeading.setVisibility(View.GONE);
                            }
                            if (shoucastLine != null) {
                                shoucastLine.setVisibility(View.GONE);
                            }
                            if (shoucastTextView != null) {
                                shoucastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descTextView != null) {
                                descTextView.setText(trackInfoDescription);
                                descTextView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Scrolling is posted so it runs after the new text has been
                                    // laid out, restoring the saved offset.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descTextView != null) {
                                descTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Starts the info fetch. A live stream uses StreamInfoTask unless its uri failed last
            // time, in which case empty info is shown at once. Assets use AssetMetadataTask and
            // other items FileInfoTask; their callbacks show the item's own title and description
            // with empty metadata. Without a pending item the progress dialog is removed in a
            // posted runnable.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isShoutcast = item.type.isLiveStream();
                    if (isShoutcast) {
                        boolean newFound = isNewBadHtml(item.uri);
                        if (newFound) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                                @Override
                                public final void onError(String html, int code) {
                                    // Remembering the failing uri lets the next request for this
                                    // stream skip the fetch.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        boolean isAsset = item.isAsset();
                        pendingItem = item;
                        DialogCallback listener = new DialogCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        if (isAsset) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                AssetManager mgr = getAssets();
                                String url = item.uri;
                                // The playlist folder, or ASSET_FOLDER without a playlist, is
                                // prefixed with a slash unless it is null or empty. Example:
                                // folder music and uri a.mp3 give music/a.mp3; an empty folder
                                // leaves a.mp3.
                                String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        url = folder + "/" + url;
                                    }
                                }
                                AssetFileDescriptor afd = mgr.openFd(url);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // posted runnable swaps the progress dialog for the info dialog
                                // with empty metadata.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the dialog fields. Non-empty metadata appends the song title after two line separators
     * and builds a five-line stream status block: online state, current and unique listeners,
     * peak, maximum and bitrate. Example: item title Radio and song Tune give Radio, a blank line,
     * then Tune. Artist, album and year are always set empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += eol + eol + metadata.getSongTitle();
            }
            trackInfoShoutcast = "";
            trackInfoShoutcast
                += getString((metadata.online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline)) + eol;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) + eol;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + eol;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + eol;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog through
     * the handler, so the dialog calls run on the UI thread whichever thread invoked the task
     * callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
