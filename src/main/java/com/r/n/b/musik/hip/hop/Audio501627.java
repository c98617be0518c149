/*
 * An Android screen that lists a playlist of audio tracks, plays them through a bound AudioService
 * and mirrors the player's state from the service's local broadcasts. onCreate either builds the
 * playlist straight from resource arrays or asks Audio501627_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver installs the result, syncs it with the service and refreshes the list.
 * onStart binds the service and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so the UI only tracks the player between those two calls. Once connected, the
 * service connection syncs the playlist and runs any deferred autoplay. Row context menus set
 * ringtones (after one or two permission steps), share, show track info through progress dialog 3
 * and info dialog 2, and drive the audio cache service; shuffle and repeat modes persist in shared
 * preferences.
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

import com.r.n.b.musik.hip.hop.Playlist.AdvanceReason;
import com.r.n.b.musik.hip.hop.Playlist.ExpandMode;
import com.r.n.b.musik.hip.hop.Playlist.RepeatMode;
import com.r.n.b.musik.hip.hop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the player controls and for row clicks and row context menus from
 * PlaylistAdapter. Playback commands go to AudioService either by direct calls on the bound
 * instance or by startService intents built from its action strings.
 */
public class Audio501627 extends AndromoActivity implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;

	/**
	 * -1 until onCreate looks the label up with AppLabels; the share actions use it for fallback
	 * text when no track title is available.
	 */
	private int appLabelId = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index parked while a permission
	 * dialog or system screen is open; the result callbacks read them back. -1 in either means
	 * nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it survives in saved
	 * state and can be compared with the no_track placeholder.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView titleView;
	private ImageButton playButton, pauseButton;
	private View trackInfoView;
	/**
	 * The list shown by the adapter. After the service connects it may be replaced by the
	 * service's own Playlist instance so both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager instead of built
	 * directly; saved and restored across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction keeps the refresh menu item; startProgressWhenReady records that the
	 * refresh animation was requested before that menu item existed.
	 */
	private boolean needRefreshAction, startProgressWhenReady;
	/**
	 * Requests playback of track 0 once the service and playlist are both ready; cleared once
	 * handled.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	private TrackInfoLoader cacheListener;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * State of the track-info dialog (id 2). onPrepareDialog shows it, onSaveInstanceState writes
	 * it and onCreate reads it back so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched for dialog 3; metadataTask is the task doing it. Both
	 * are cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * A stream URL compared by hasNewBadHtml; when a live item's URL equals it, no stream query is
	 * started. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Tint for active controls until applyTheme replaces it with a value derived from the theme or
	 * the toolbar swatch.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Starts equal to themeColor; applyTheme may derive a separate tint for disabled shuffle and
	 * repeat indicators.
	 */
	private int inactiveColor = themeColor;
	/**
	 * Set when the framework asks for a retained instance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound only once the
	 * connection arrives; onStop unbinds if either is set, so a bind still in flight is also
	 * released.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Gate both which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareActionEnabled controls the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = true,
	                notificationMenuEnabled = true,
	                alarmMenuEnabled = true,
	                shareMenuEnabled = true,
	                shareActionEnabled = true;

	/**
	 * Visibility the blink timer applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * either on service connection or in refreshPlaylistView, and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, onStop
	 * unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioReceiver;

	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it refreshes the UI, resumes blinking for a paused
	 * track on this list, reconciles the two playlists and then runs deferred autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
		    ServiceBinder serverBinder = (ServiceBinder)binder;
		    // The binder carries a reference to the service object, so calls below go straight to
		    // the same-process instance.
		    audioService = (AudioService)serverBinder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist sync, so the controls first reflect whatever the service is
			// already doing.
			updatePlayerUi();

			if (audioService != null) {
				// A paused track on this list makes the elapsed time flash, the same as a Paused
				// broadcast would.
				if (isServiceOnPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks simply adopts this activity's playlist, without
				// auto-resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Deferred autoplay runs only when the service is stopped, or paused on a
				// different list; a paused track of this list is never interrupted. E.g.
				// AutoPlayTrack=2 with the service paused on another playlist plays track 2. The
				// flags are cleared either way.
				if (autoPlayTrack >= 0) {
					boolean serviceOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !serviceOnPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons follow the stored preferences, not the service's current modes.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serverBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serverBinder.serviceReference.get();
			cacheBound = true;
			// The cache file must be selected before loadIfNotFound, which reads
			// "Audio501627_cache.dat" only when that selection has no data yet.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadIfNotFound("Audio501627_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Flashes the elapsed-time view while a track on this list is paused. Started on Paused states
	 * and stopped through stopBlinking and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// blinkVisible starts false, so the first tick hides the time and the next one
				// shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Pushes the service's position to the seek bar and time label once a second. It reposts
	 * itself only while the service is playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// -1 means the service has no position yet; the label then reads "0:00".
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};


	/**
	 * Builds the share text for one item. For example, a title "Song" with artist "Band", year
	 * "1999", no album and a URL gives "Song (Band, 1999) <url>" inside the listening_to string.
	 * An item with no title falls back to its URL alone. A null item yields the string with an
	 * empty argument.
	 */
	private String formatTrackTitle(AudioItem item) {
		String format = "";

		if (item != null) {
			String title = item.title != null ? item.title : "";
			if (title.length() > 0) {
                String album = item.album != null ? item.album : "";
                String artist = item.artist != null ? item.artist : "";
                // The variable named genre holds the item's year; it is the last part inside the
                // parentheses.
                String genre = item.year != null ? item.year : "";

                boolean hasAlbum = album.length() > 0;
                boolean hasArtist = artist.length() > 0;
                boolean hasGenre = genre.length() > 0;

                if (!hasAlbum && !hasArtist && !hasGenre) {
                    format = title;
                } else {
                    format = title + " (";

				    // Present parts are joined with ", " in album, artist, year order, e.g. only a
				    // year "2001" gives "Song (2001)" and album "A" plus year "2001" gives "Song
				    // (A, 2001)".
				    if (hasAlbum) {
				        format = format + album;

                        if (hasArtist) {
                            format = format + ", " + artist;
                        }

                        if (hasGenre) {
                            format = format + ", " + genre;
                        }

                    } else if (hasArtist) {
                        format = format + artist;

                        if (hasGenre) {
                            format = format + ", " + genre;
                        }

                    } else if (hasGenre) {
                        format = format + genre;
                    }

                    format = format + ")";
                }

                // Only remote items get their URI appended; a local track shares just its
                // formatted title.
                if (item.isRemote()) {
                    format = (format.length() > 0 ? format + " " : format) + item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                format = item.uri;
			}
		}

		return getString(R.string.listening_to, format);
	}

	/**
	 * Applies track trackIndex as the sound of the given type, but first needs
	 * WRITE_EXTERNAL_STORAGE. The pending pair is stored before anything else because the dialog
	 * listeners and onRequestPermissionsResult read it back. Without the permission it asks (with
	 * an explanatory dialog when Android says one is due) and returns without applying.
	 */
	private void setSoundForTrack(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type, so
                                // onRequestPermissionsResult can tell from its case 1, 2 or 3
                                // which sound to set.
                                ActivityCompat.requestPermissions(Audio501627.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request so a later
                            // result does nothing.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside tap also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

            return;
        }

        // Any type other than 1 to 3 sets nothing, but the pending pair is still cleared below.
        switch (type) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities this screen can treat as its parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the playlist manager service to load "Audio501627_playlist.json" if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which expands from resources in the second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
		// Try to load the saved playlist in case it's available:
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.action.LOAD",
				null, this, Audio501627_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501627_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Receives the outcome of a metadata fetch for originalItem. The task fields are cleared at
	 * once; the dialog work is posted to the handler, which was created with the activity and so
	 * runs it on the UI thread, where it closes progress dialog 3, fills the trackInfo fields and
	 * opens dialog 2.
	 */
	void showTrackInfo(final AudioItem originalItem, final TrackMetadata result) {
		this.metadataTask = null;
		this.pendingItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcast = "";
					// Compared by identity with the shared empty instance, so an empty result
					// shows just the item's title.
					if (result != null && result != TrackMetadata.empty()) {
						final String NL = System.getProperty("line.separator");
						String trackTitle = result.getSongTitle();

						// A stream's current song goes two line breaks under the item title, e.g.
						// "Radio" plus "Band - Song" gives "Radio", a blank line, then "Band -
						// Song".
						if (trackTitle.length() > 0) {
							trackInfoTitle = originalItem.title + NL + NL + result.getSongTitle();
						} else {
							trackInfoTitle = originalItem.title;
						}

						// Builds the stream block: online or offline, then current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						shoutcast = getString(result.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += NL;
						shoutcast +=
								getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners);
						shoutcast += NL;
						shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast += NL;
						shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcast += NL;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);

					} else {
						trackInfoTitle = originalItem.title;
					}

					trackInfoShoutcast = shoutcast;
					// Emptied so onPrepareDialog hides the artist, album and year rows for this
					// item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = originalItem.description;
					// A newly opened dialog starts scrolled to the top; only a recreated one
					// restores its position.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(originalItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the icon, then commits it under
	 * "REPEAT_MODE". The write is synchronous, and loadRepeatMode reads it back, which is what the
	 * repeat button's cycle in onClick relies on.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String label) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPrefs = getAppPreferences();

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the theme color; SEQUENTIAL and any
	 * other value restore the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and reshuffles it when turning shuffle on, then
	 * does the same for the service's playlist.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String label) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (playlist != null && shuffleMode == ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service list is reshuffled only when its order differs from ours; when both are
			// the same object, as after onServiceConnected adopts it, the shuffle above already
			// applied and a second one is skipped.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences sharedPrefs = getAppPreferences();

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}

	/**
	 * OFF gets the repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable and
	 * ALL_TRACKS the repeat drawable, both with the theme tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; e.g. with lastBadHtml null any
	 * non-null URL returns true, and a null URL always returns false.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id; back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button is shown only when playing and the service is on this list; otherwise the
	 * play button is shown. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean serviceOnPlaylist = isPlaying && isServiceOnPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (serviceOnPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (serviceOnPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Explains that the app needs to modify system settings; OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult then resumes the pending
	 * sound change.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other's text instead of
	 * queuing; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * primaryColor -1 means take the primary color of the toolbar_theme attribute's theme;
	 * otherwise the given color is used. The inactive tint is derived from that theme when one
	 * exists. Shuffle and repeat indicators always get the inactive tint here, so an active mode
	 * shows only after updateShuffleIcon or updateRepeatIcon runs again.
	 */
	private void applyTheme(int primaryColor) {
		if (primaryColor == -1) {
			int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				this.themeColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.obtainTheme(this, resourceId));
			}
		} else {
			this.themeColor = primaryColor;
		}

		this.inactiveColor = this.themeColor;

		int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.obtainTheme(this, resourceId), this.themeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones, that the device has telephony; each
	 * failure shows a long toast. On success SetRingtoneService gets the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setRingtoneFromTrack(int index, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

	/**
	 * Marks index as current, then plays it only when the adapter returns an item and the service
	 * is known; otherwise only the current index moves. The service gets this playlist and a play
	 * intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio501627.this, audioService.getClass());
			intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// Binding is requested here if needed; once bound, the UI is refreshed directly
			// instead of waiting for onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int resourceId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	private void setTrackTitle(String title) {
		this.statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying path, modes and owner, then asks it to
	 * expand the track resource arrays and save to "Audio501627_playlist.json". The current
	 * playlist must be set before startService so the manager expands into it; completion arrives
	 * as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio501627_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio501627/playlist_939981_647135_501627";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio501627_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501627_track_files);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501627_track_titles);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501627_track_descriptions);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501627_track_types);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501627_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or hands the existing one the current playlist, then
	 * scrolls to the row stored by savePlaylistState ("listIndex", 0 if absent).
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			                        R.layout.audio_list_row_audio501627));
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		// getPreferences is private to this activity, unlike the named file used for shuffle and
		// repeat modes.
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int position = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			// A deferred autoplay starts only while the service is stopped, or paused on another
			// list. It never interrupts this playlist's own paused track. The flags are cleared
			// either way.
			if (autoPlayTrack >= 0) {
				boolean serviceOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceOnPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if (autoPlayPending) {
				boolean serviceOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceOnPlaylist)) {
					int index = 0;
					playTrack(index);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// Named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE".
		return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF when no value is stored. The playlist, service and OFF
	 * fallbacks apply only when preferences are unavailable; valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode playlistMode = null;
		SharedPreferences sharedPrefs = getAppPreferences();

		if (sharedPrefs != null) {
			playlistMode = RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.repeatMode;
			} else if (audioService != null) {
				playlistMode = audioService.getRepeatMode();
			} else {
				playlistMode = RepeatMode.OFF;
			}
		}

		return playlistMode;
	}

	/**
	 * Same pattern as loadRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getAppPreferences();

		if (sharedPrefs != null) {
			mode = ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
	 * playlist's player state and current index, with a synchronous commit.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Brings seek bar, times, title and buttons in line with the service. The seek bar is looked
	 * up again each time (onStop clears it) and nothing happens when the layout has none. When the
	 * service is not on this list every control is reset to the idle "no track" look.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isServiceOnPlaylist()) {
			seekBar.setEnabled(true);

			// Before the service is prepared, duration and position are not read and the bar stays
			// at 0.
			if (!audioService.isPrepared()) {
				seekBar.setProgress(0);

			} else {
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when no title view is cached, no text
				// was set or the placeholder is showing, so a message already set by a broadcast
				// stays.
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				String currentTrackTime;
				int currentTime = audioService.getCurrentPosition();
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					currentTrackTime = TimeFormat.format(currentTime);

				} else {
					seekBar.setProgress(0);
					currentTrackTime = "0:00";
				}

				setCurrentTime(currentTrackTime);

				String totalTrackTime;
				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					totalTrackTime = TimeFormat.format(totalTime);

				} else {
					totalTrackTime = "0:00";
				}

				setTotalTime(totalTrackTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			// Only user drags seek, and only while the service is on this list; the time label
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isServiceOnPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());

		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing.
	 */
	private boolean isServiceOnPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.isSameAs(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Publishes the playlist to the manager before the SAVE intent is sent, since the manager
	 * saves whatever playlist it holds as current.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.action.SAVE",
				null, this, Audio501627_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501627_playlist.json");
		Audio501627_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With no refresh menu item yet, the request is remembered and onCreateOptionsMenu starts the
	 * animation once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean flag = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			flag = true;
		}
		startProgressWhenReady = flag;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The timer is stopped only once the time view has been looked up; the view is then forced
	 * visible so a blink cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and player in the background and reports whether
	 * anything changed, so onPostExecute can redraw the rows. The activity field must be set
	 * before execute, since doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio501627 activity;

		@Override
		protected final Object doInBackground(Object[] emptyResults) {
			boolean changed = false;

			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}

			} else {
				boolean expiryEnabled = NetworkUtils.isCacheAvailable();
				boolean queueEnabled = NetworkUtils.isAvailable();

				if (activity.audioService != null) {

					// A placeholder item stands in for the current track when the service is on
					// another list, so no row counts as current.
					boolean serviceOnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentTrack = serviceOnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean current = item.isSameAs(currentTrack);

							if (activity.cacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									// A cached file is usable only when caching is available, the
									// entry has a file name and that file exists on disk; a pinned
									// entry failing this is unpinned.
									boolean useCache = expiryEnabled &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (!useCache) {
										activity.cacheService.setPinned(url, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean useCache = expiryEnabled &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (useCache) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only with network available,
								// and only for downloadable, non-live items.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}

								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING for a track that
									// is not the service's current one is set to STOPPED.
									if (!serviceOnPlaylist || !current) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}

							}

							// Runs whether or not the URL had a cache entry, so the current track
							// always shows STREAMING, PLAYING or PAUSED matching the service.
							if (serviceOnPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;

									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}

								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}

						}
					}

				} else {
					// Without a service only the pinned and downloaded checks run; playback states
					// are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean changedEntry = false;

							if (activity.cacheService.containsEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean useCache = expiryEnabled &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (!useCache) {
										activity.cacheService.setPinned(url, false);
										changedEntry = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean useCache = expiryEnabled &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (useCache) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changedEntry = true;
								}

								if (changedEntry) {
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// Nothing is redrawn for a cancelled task, which onStop arranges.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Mirrors service broadcasts in the controls, ignoring all of them unless the service is on
	 * this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServiceOnPlaylist()) {
				return;
			}

			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {

					// Stop rewinds the display and blanks the title, except when the placeholder
					// is showing.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// A full refresh also restarts the once-a-second progress updates.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// The pause state is shown by flashing the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// While a track loads, the pause button is already shown and the time reads
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}

				// Redrawn after every state change so rows can show which track is playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}

			} else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder; while stopped, a non-placeholder title is
				// blanked, matching the Stopped branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);

			} else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results: loaded or expanded lists replace the current one, a failed
	 * load triggers expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean serviceOnPlaylist = false;
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the one being replaced.
				if (audioService != null) {
					serviceOnPlaylist = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
				}

				// Stored modes override whatever the loaded file contained.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio501627_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs with the service first, then redraws, updates the icons and saves the
					// installed list back to the file.
					assignPlaylist();
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					savePlaylist();

					if (serviceOnPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (audioService != null) {
						if (isServiceOnPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}

			} else if ("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean flag = false;
				if (audioService != null) {
					flag = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio501627_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylist();
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (flag) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();

			} else {
				if ("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else if ("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.ERROR".equals(action)) {

					// A local variable that hides the statusText field; it names a PlaylistStatus
					// constant.
					String statusText = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
					if (statusText != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusText);

						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;

							case ERROR_LOADING:
							case ERROR_SAVING:
								break;
						}
					}
				}
			}
		}

		/**
		 * Hands the new playlist to the service unless the service is on an unrelated list, in
		 * which case it returns untouched. For the same list with different contents, the
		 * service's current track is located in the new list, first as an item and then by URI.
		 * E.g. the service at old index 3 whose track sits at 5 in the new list makes 5 current.
		 */
		private void assignPlaylist() {
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.checkState();
					if (!servicePlaylist.isEqualTo(playlist)) {
						if (!servicePlaylist.isSameAs(playlist)) {
							return;
						}

						int saveIndex = servicePlaylist.getCurrentIndex();

						// The service's saved index is trusted only when it still points at the
						// item the service is playing.
						if (saveIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(saveIndex),
								audioService.getCurrentItem())) {
							final AudioItem serviceItem = audioService.getCurrentItem();

							if (serviceItem != null) {
								saveIndex = playlist.indexOf(serviceItem);
								if (saveIndex == -1) {
									saveIndex = playlist.indexOfUri(serviceItem.uri);
								}
							} else {
								saveIndex = -1;
							}
						}

						if (playlist.isValidIndex(saveIndex)) {
							playlist.setCurrentIndex(saveIndex);
						}
					}

					// The new list takes over the service's playback state.
					playlist.playerState = audioService.getState();
				}

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// statusText is restored in onCreate
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the controls, restores saved dialog and title state, then picks how the playlist
	 * arrives: wait for the manager if it is busy, ask it to load when the tracks need expanding,
	 * or build the list right away from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio501627_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id declared in their own layout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 makes applyTheme derive colors from the theme attribute until onToolbarSwatchReady
		// supplies a color.
		int savedSwatch = -1;
		boolean showTrackInfo = false;

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null && savedInstanceState == null) {
			// The autoplay extra is read only on a fresh start, so recreation does not start the
			// track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		boolean readyToPlay = !Audio501627_PlaylistManager.isLoading(this);

		if (readyToPlay) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio501627_track_types,
					R.array.Audio501627_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// When track info is showing or being fetched the maximum age is 0; otherwise a
				// saved file up to 86400000 ms (24 hours) old is accepted.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0
				             : 86400000L);
			} else {
				final int resPlaylistTypes = R.array.Audio501627_track_types;
				final int resPlaylistFiles = R.array.Audio501627_track_files;
				final int resPlaylistTitles = R.array.Audio501627_track_titles;

				final int resPlaylistDescs = R.array.Audio501627_track_descriptions;

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Audio501627/playlist_939981_647135_501627";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, resPlaylistFiles, resPlaylistTitles,
						resPlaylistDescs, resPlaylistTypes);
				trackBuilder.expandMode = ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}

		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// since saved state already restored it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio501627_track_types,
						R.array.Audio501627_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A still-running expansion resumes the refresh animation; its completion broadcast
			// stops it.
			if (Audio501627_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyTheme(savedSwatch);
	}

	/**
	 * The share item is pinned as an action with a share icon, or removed; the refresh item is
	 * kept only when needRefreshAction is set, and a refresh animation requested earlier starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		refreshMenuItem = null;
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index (0 without a
	 * playlist); prev and next use the service only when it is on this list, otherwise they just
	 * move the highlighted row. Shuffle toggles and repeat cycles through its modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio501627.this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
				intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio501627.this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio501627.this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isServiceOnPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, Audio501627.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {

			if (isServiceOnPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
				                           null, Audio501627.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {

			ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
							   getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
							   getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
			RepeatMode repeatMode = loadRepeatMode();

			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Refresh saves the scroll position and re-expands the playlist; repeat choices need a
	 * playlist. Shuffle choices apply the mode but leave handled false, so the item is also passed
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int option = item.getItemId();

		if (option == R.id.refresh) {
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		} else if (option == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if (option == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);

		} else if (option == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (option == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (option == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (option == R.id.stop) {
			handled = true;

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
				                           null, Audio501627.this, audioService.getClass());
				startService(intent);
			}

		} else if (option == R.id.share) {
			handled = true;

			// Prefers the service's now-playing text while it is prepared, adding the URI of a
			// remote item; otherwise formats the playlist's current item; with neither, falls back
			// to the app label.
			String title = "";
			if (audioService != null && audioService.isPrepared()) {
				String serviceTitle = audioService.getNowPlayingText();
				if (serviceTitle != null && serviceTitle.length() > 0 &&
				    !serviceTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, serviceTitle);
				}

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item1.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = formatTrackTitle(playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(sendIntent);

		} else if (option == R.id.goto_current_track) {
			handled = true;

			// Always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		// Unhandled items go to the superclass, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * For dialog 2 it fills the track-info view, showing each section's heading, rule and text
	 * only when that text is non-empty. For dialog 3 it starts the metadata fetch for pendingItem;
	 * managed dialogs are prepared on every show, so each showDialog(3) starts a fresh fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							                                                                : getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the view has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			AudioItem localPendingItem = this.pendingItem;
			if (localPendingItem != null) {
				// A live stream is queried for stream info unless its URL equals lastBadHtml; then
				// empty metadata is shown at once.
				if (localPendingItem.type.isLiveStream()) {
					if (hasNewBadHtml(localPendingItem.uri)) {
						pendingItem = localPendingItem;
						Audio501627$16 listener = new Audio501627$16(this, localPendingItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{localPendingItem.uri});
						return;
					}

					TrackMetadata result = TrackMetadata.empty();
					showTrackInfo(localPendingItem, result);

				} else {
					pendingItem = localPendingItem;
					Audio501627$17 listener = new Audio501627$17(this, localPendingItem);
			        if (localPendingItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;
			            try {
			                String fileName = localPendingItem.uri;
			                // Assets are opened relative to the playlist folder, e.g. folder
			                // "tracks" and URI "a.mp3" give "tracks/a.mp3"; without a playlist
			                // Playlist.ASSET_FOLDER is used.
			                String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;

			                if (folder != null && !"".equals(folder)) {
			                    // Create relative asset path for subfolder
			                    fileName = folder + "/" + fileName;
			                }

							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
						} catch (IOException ioe) {
							ioe.printStackTrace();

			                this.metadataTask = null;
			                this.pendingItem = null;

			                if (this.handler != null) {
			                    this.handler.post(new Audio501627$18(this, localPendingItem));
							}
						}
			        } else {
						// Items that are neither live streams nor assets are read from their URI
						// by FileInfoTask.
						FileInfoTask task = new FileInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{localPendingItem.uri});
					}
				}

			} else if (this.handler != null) {
				this.handler.post(new Audio501627$19(this));
			}
		}
	}

	/**
	 * Dialog 2 wraps a view inflated once and kept in trackInfoView for onPrepareDialog; closing
	 * it with OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
	 * whose cancel stops the fetch and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// Static layout to fill in dynamically when shown...
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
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
			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio501627_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Writes the same keys onCreate reads. The scroll offset is taken from the live view only
	 * while the info dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds AudioService with the START action unless bound or binding, and registers the three
	 * local receivers; the null checks keep a repeated onStart from registering twice. The final
	 * UI refresh covers the case where the service is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;

				Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START",
						null, Audio501627.this, AudioService.class);

				intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501627.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver  = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}

		}

		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the list is expandable, re-expands it if the manager last expanded it, or reloads
		// it with a 24-hour age limit if it last saved it.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio501627_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Captures the scroll position each time the screen leaves the foreground, so
		// refreshPlaylistView can restore it.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the list unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio501627_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also clears both flags, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so the next UI refresh looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
		// -1 means no swatch color; otherwise the controls bar takes the toolbar color. A -1 text
		// color makes applyTheme fall back to the theme attribute.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(primaryTextColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onDestroy() {

		// The fetch is cancelled before super.onDestroy so no result arrives for a destroyed
		// screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission. If access is now granted the pending sound change runs
		// again through setSoundForTrack, which may still ask for storage access; otherwise it is
		// dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setSoundForTrack(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types sent by setSoundForTrack; a grant applies the parked
		// track. The pending pair is cleared afterwards for every request code, granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes; OFF and any
	 * unlisted repeat mode check the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem mi = null;

				mi = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = loadRepeatMode();
				MenuItem mi = null;

				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				mi = subMenu.findItem(itemId);

				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id carries the row index and the group id the action. Sound entries (1 to 3) need
	 * system-settings write access first; 6 parks the track and opens dialog 3, whose preparation
	 * starts the metadata fetch. The remaining groups play, pause, stop, rewind, download or
	 * delete a track through the audio and cache services.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
            case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundForTrack(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundForTrack(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundForTrack(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					String title = null;
					Intent intent = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);

						if (track != null) {
							title = formatTrackTitle(track);

							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
							}

							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						track.type.isLiveStream();
						this.pendingItem = track;
						showDialog(3);
					}
				}
				break;
			}

            // Downloads the track and plays it when done. The play intent carries the playlist id,
            // the manager's action prefix, the title and a pending intent that reloads the
            // playlist file. Two separate IdGenerator request codes keep the pending intents from
            // replacing each other.
            case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = track.title;

						Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
								Audio501627_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio501627_PlaylistManager.createLoadIntent(this,
								"Audio501627_playlist.json");
						playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent carries the same URI and autoplay intent.
						if (cacheService != null) {
							cacheService.startDownload(track.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
                break;
		    }

		    // Downloads only, without playback, through the bound cache service or a DOWNLOAD
		    // intent.
		    case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track.uri);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
		    }
			case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
			}

			case 14:
			case 15: {
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause (16) and stop (17) act only when this row is the current track of the
			// service's playlist.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean serviceOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean matchCurrent = serviceOnPlaylist && playlist.isCurrentIndex(trackIndex);

					if (matchCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, Audio501627.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null) {
					boolean serviceOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean matchCurrent = serviceOnPlaylist && playlist.isCurrentIndex(trackIndex);

					if (matchCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, Audio501627.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}

		    // Rewind: the current playing row seeks to 0 and its stored progress is reset; any
		    // other row only has its stored progress reset, which needs the cache service. Rows
		    // are redrawn only when something was done.
		    case 18: {
				boolean processed = false;

				if (audioService != null && playlist != null) {
					boolean serviceOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean matchCurrent = serviceOnPlaylist && playlist.isCurrentIndex(trackIndex);

					if (matchCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

						processed = true;

					} else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        processed = true;
                    }

					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the track's cached file through the bound cache service or a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

}
