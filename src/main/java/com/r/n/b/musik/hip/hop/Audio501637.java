/*
 * Runs a single playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * controls playback by sending intents to a bound AudioService. The playlist comes either straight
 * from resource arrays or, when expandable, from Audio501637_PlaylistManager. The manager reports
 * back through local broadcasts, and each result is merged with whatever playlist the service
 * already holds. Service state flows back through AudioServiceReceiver and a once-per-second
 * progress runnable, which update the seek bar, time labels, title and play/pause buttons.
 * Per-track context menus set ringtones after permission prompts, manage cached downloads and open
 * a track-info dialog filled by background tasks. Binding and receiver registration happen in
 * onStart and are undone in onStop.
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
import android.text.format.DateUtils;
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
 * Acts as both listeners of its own PlaylistAdapter, so row taps arrive at onItemClick and
 * long-press menus are built by onCreateItemContextMenu and handled in onContextItemSelected.
 * Track positions double as context-menu item ids.
 */
public class Audio501637 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; it is read only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * compared with R.string.no_track to decide whether the title may be replaced. It is saved as
     * "StatusText" across recreation.
     */
    private String statusText;
    private AudioService audioService;

    /**
     * Vertical scroll of the track-info dialog. It is captured from the live view in
     * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog. showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Contents of track-info dialog 2. fillTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides any section whose string is null or
     * empty.
     */
    String infoAlbum;
    String infoArtist;
    String infoDescription;
    String infoShoutcast;
    String infoTitle;
    String infoYear;
    /**
     * URI of the last live stream whose info request reported an error. isNewTrackInfo compares
     * against it, so asking again for that same stream skips the fetch and shows empty metadata at
     * once. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it from AppLabels, and the
     * share actions use it as the fallback text.
     */
    int appLabelId = -1;

    /**
     * The item whose details are being fetched and the task fetching them, both set while progress
     * dialog 3 is showing. showTrackInfo, cancelling that dialog and onDestroy clear them.
     * pendingItem is also saved as "GettingTrackInfo", so a recreated activity fetches again.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and dropped in onStop, so a running cache reconciliation does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint for the transport buttons and time labels, and for the shuffle/repeat indicators when
     * their mode is on. applyThemeColors replaces it from the toolbar theme or the swatch colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the theme and activeColor, and otherwise sets it equal to activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1
     * for none. It is consumed and reset to -1 as soon as both a playlist and the service are
     * available, in whichever of playbackConnection or refreshPlaylistView gets there first.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private boolean retainingConfig = false;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * selects loading over building in onCreate, allows reloading in onRestart and saving in
     * onStop, and is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection to AudioCacheService; once connected, the task and menu actions call the cache
     * directly instead of sending it intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Callback for when a service has been connected.  We recover the service. */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; the cast assumes the service
            // returns a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first and then calls loadIfNotFound with this screen's
            // own cache file name, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio501637_cache.dat");
        }

        /* Called when the service has been disconnected. */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingServiceHolder = null;
        }
    };
    /**
     * Connection to AudioService: it reconciles playlists, applies any pending auto-play and
     * redraws the controls each time the service connects.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder binder) {
            // From here on audioService is non-null, so the many "audioService != null" guards
            // elsewhere pass only after this callback.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Redraws the seek bar, times and buttons from the live service state before playlists
            // are reconciled; the paused check below then starts the blinking time label.
            refreshPlayerUi();

            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist, assign it the current playlist.
                // Otherwise, use the service's playlist if it is the same as ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // startIndex 0 with auto-resume off is the same pairing used whenever this
                    // screen hands the service a playlist, as in playTrackAt and the pause/stop
                    // context actions.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means both sides share one Playlist object,
                    // so index and mode changes made here are seen by the service. The adapter is
                    // repointed so the rows draw that same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play restarts only when the service is idle or is paused on some other
                // playlist. && binds tighter than ||, so the condition reads stopped || (paused &&
                // !same). For example, paused on this same playlist means no restart, and the user
                // keeps the paused position.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Set initial state of the shuffle/repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Blinks the current-time label while playback is paused: each tick flips its visibility.
     * resetBlink and onStop stop the timer and make the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current-time label to the service's position and reschedules itself
     * every 1000 ms while the service reports playing. It stops on its own once playback pauses or
     * stops, and refreshPlayerUi starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to
     * it, such as dialog changes requested from task callbacks, runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call still awaiting that callback, so onStart does not bind twice and onStop unbinds in
     * either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    private boolean titleBlinkVisible = false;
    /**
     * Remember which ringtone action (1 ringtone, 2 notification, 3 alarm) and which track were
     * requested while a permission prompt or the system settings screen is open. -1 in both means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private TrackInfoLoader pendingServiceHolder;

    // Controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is wanted before the options menu exists; onCreateOptionsMenu
     * starts it once the refresh item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when false.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Data
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Builds the share text for a track. The text is the title with any artist, album and year in
     * parentheses, plus the URI for remote items; with no title it falls back to the URI alone.
     * The result is then wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
                // With only album "B" and year "2001" it gives "Song (B, 2001)", and with only a
                // year it gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the URI follows the title after a single space, as in "Song (A)
                // http…". Local items show only the title.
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
     * Checks the external-storage write permission before starting a ringtone job. Without it, the
     * method either shows a rationale dialog or asks directly, and the stored code and track index
     * let onRequestPermissionsResult resume later. With the permission already granted, it acts at
     * once and clears the pending state.
     */
    private void setRingtoneWithStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button triggers the actual permission request. Cancel
                // or a dismissal clears the pending state, so a later grant does not fire a
                // forgotten request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // The same listener serves both buttons, so which tells OK apart
                                // from Cancel.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio501637.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                } else {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes match the context-menu group ids 1, 2 and 3 and map them to
        // RingtoneManager types. Any other code does nothing.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. Its answer arrives later
     * at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion. onCreate passes 0 when restoring track info and a day otherwise; onRestart passes
     * a day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.action.LOAD", null, this,
                Audio501637_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501637_playlist.json");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a track and its stream metadata into the dialog strings. With real metadata, the title
     * gains the current song and a block of listener and bitrate lines is built. Artist, album and
     * year are always cleared, so those dialog sections stay hidden for info shown this way.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // The comparison with TrackMetadata.empty() is by reference, so only that exact object
        // counts as "no metadata".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Tune" give "Radio One", two line
            // separators, then "Tune"; an empty song title leaves just "Radio One".
            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            infoTitle = item.title;
            shoutcastInfo = "";
        }
        infoShoutcast = shoutcastInfo;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Final step of every track-info fetch. It drops the task references and then, on the main
     * thread, swaps progress dialog 3 for info dialog 2. The fetch callbacks may not run on the UI
     * thread, which is why the dialog work is posted.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state by tint: SEQUENTIAL resets the icon and uses inactiveColor, and
     * SHUFFLE keeps the current drawable and uses activeColor. Any other mode resets and greys the
     * icon and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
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
     * Applies a shuffle mode to both this screen's playlist and the service's playlist, updates
     * the indicator, stores the mode under "PLAYLIST_MODE" for getShuffleMode, and optionally
     * shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both variables hold the same shared object, it was shuffled just above and now
            // has the same order as itself, so it is not shuffled a second time. A separate
            // service playlist is shuffled only if its order differs from ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the following getShuffleMode call, such as the next tap
        // on the indicator, reads the new value.
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the repeat icon per mode: the single-track icon for ONE_TRACK and the plain icon
     * otherwise. It tints active or inactive, and an unknown mode greys the icon and returns
     * early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's playlist, refreshes the
     * indicator, and persists the mode under "REPEAT_MODE" for getRepeatMode. A null or empty
     * message shows no toast, which is how the options-menu paths stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds a simple OK/Cancel dialog. Both buttons share clickListener, and the cancel listener
     * covers back-press or touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows pause only when playing is true and the service is on this screen's playlist;
     * otherwise play is shown. The buttons are found lazily because the controls come from an
     * inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise asks the service for the
     * file's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL recorded in lastBadHtml; any other URL is treated as
     * worth fetching.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. It explains why, then opens the system's
     * write-settings screen for this package with request code 50, and onActivityResult checks the
     * outcome and resumes the stored ringtone action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                            startActivityForResult(intent, 50);
                        } else {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is handed over directly. Otherwise the method
        // returns early only when the service is playing a list that is neither our current one
        // nor the same as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Only when the service holds a different object from ours but the same list do we
                // carry its current track across. The service's own index is kept if it still
                // points at the playing item; otherwise the item is searched for in newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer holds the playing item "b.mp3". The
                    // item is looked up in newPlaylist, first as an object and then by URI, and if
                    // found at 5 the index becomes 5. -1 means it was not found.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the new playlist before handing it
                // over, so savePlaybackState records the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queuing.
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
     * color -1 means derive the active colour from the toolbar theme's primary colour. If the
     * theme attribute is absent, the previous activeColor stays. inactiveColor starts equal to
     * activeColor and is then derived from the theme. Transport controls get the active tint, and
     * the shuffle and repeat indicators get the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId),
                    this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type. The first failure shows a long toast and returns. Otherwise
     * SetRingtoneService does the work from the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtone type needs telephony, while notification and alarm sounds are
                    // allowed on devices whose phone type is NONE.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. Nothing more happens unless the
     * adapter has an item at that index and the service is connected. recyclerView must already be
     * set by onCreate.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same play intent triggers
            // playbackConnection, which redraws the controls; otherwise they are redrawn here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Types other than alarm, ringtone
     * and notification throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Records statusText even when the title view cannot be found, so later no_track comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A template playlist carrying the
     * current modes is placed in Audio501637_PlaylistManager first, and the service later reads it
     * from there. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio501637_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501637/playlist_939981_647135_501637";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template must be stored before startService, because the service reads it when it
        // handles the intent.
        Audio501637_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501637_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501637_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501637_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501637_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501637_playlist.json");
        // Saving after expanding lets the next launch load the file with loadPlaylist instead of
        // expanding again.
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use. It restores the
     * scroll position saved as "listIndex" and then applies any pending auto-play under the same
     * stopped or paused-elsewhere rule as playbackConnection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio501637));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in this activity's own preferences, separate from the named file holding
        // the shuffle and repeat modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected service; if either is missing, the
        // request stays pending for playbackConnection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while getPreferences holds the
     * list position and player state.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum valueOf never returns null and throws
     * on an unknown name, so the playlist and service fallbacks apply only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL, with the same null-only fallbacks as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * player state name and current index. Nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is connected, we have a playlist, and the service's playlist is
     * the same as ours by isSameAs. Most controls and broadcasts act only in that case.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases grant the write-settings
     * permission at install time, so they report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws every playback control from the service. The seek bar is looked up again each time
     * because onStop clears it. When the service is on another playlist or absent, everything is
     * reset to "0:00" with the no_track title and the list is redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title has
                    // been shown yet or it still reads no_track, so an error message set from a
                    // broadcast survives.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop only while playing.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek; programmatic setProgress calls report fromUser false and
                // are ignored. Dragging while the service plays another playlist updates only the
                // time label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager and asks it to write the playlist file; the static
     * setPlaylist must come before startService so the service finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.action.SAVE", null, this,
                Audio501637_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501637_playlist.json");
        Audio501637_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501637_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If permission is now granted and a
     * ringtone action was pending, it resumes through the storage-permission check; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the transport and mode buttons. Each service action is sent as an intent to
     * the service's own class. Previous and next move only the local cursor when the service is
     * busy with another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given our playlist each time play is pressed, so play always
                // starts from this screen's current index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            // While the service plays our list, it moves to the previous track itself and reports
            // back by broadcast. Otherwise only the highlighted row moves.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
            // persisted mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    /**
     * The item id carries the track index and the group id chooses the action. Groups 1 to 3 set
     * ringtone, notification or alarm sounds, 4 shares, and 6 opens track info. Groups 11 to 19
     * download, cancel, play, pause, stop, restart or delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Without write-settings permission, the settings screen is shown first; with
                    // it, the storage permission is checked next. Both paths carry the group id as
                    // the request code.
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingTitle = describeTrack(audioItem);
                            if (nowPlayingTitle.length() == 0) {
                                nowPlayingTitle = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11: {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // Create a play intent, sent when the download completes.
                int intentId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                // The service will send this play intent when the download finishes. A fresh
                // IdGenerator request code keeps each PendingIntent distinct, since PendingIntents
                // matching in intent and request code would otherwise be shared.
                Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra(
                        "com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio501637_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                }

                // Also pass along an intent that loads the playlist file.
                Intent loadIntent =
                        Audio501637_PlaylistManager.createLoadIntent(this, "Audio501637_playlist.json");
                // A second PendingIntent, with its own request code, lets whoever starts playback
                // reload this screen's playlist file first.
                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playPendingIntent = PendingIntent.getService(this, intentId,
                        playIntent, 0);
                // Without a PendingIntent the download cannot trigger playback, so the user is
                // told and the item counts as handled.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service starts the download directly; otherwise an intent to
                // AudioCacheService requests the same download with autoplay.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true,
                            playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI",
                            audioItem.uri);
                    downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
                            true);
                    downloadIntent.putExtra(
                            "com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT",
                            playPendingIntent);
                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Downloads the track for later, without playback on completion.
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancelling needs the bound cache service; there is no intent route for it here.
            case 13: {
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pauses only when the chosen track is the current one in the playlist the service is
            // playing.
            case 16:
                if (audioService == null || playlist == null
                        || !playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;

            case 17:
                if (audioService == null || playlist == null
                        || !playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                // Reuses the intent variable declared in the case 16 branch; switch cases share
                // one scope, so a second declaration would not compile.
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;

            // Restart: for the current track of the service's playlist, seek to 0 and reset its
            // saved cache progress. For any other track, only the saved progress is reset, which
            // needs a bound cache service.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean listNeedsUpdate = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    listNeedsUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    listNeedsUpdate = true;
                }

                if (listNeedsUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            // Deletes the track's cached copy, directly through the bound cache service or by a
            // DELETE intent to AudioCacheService.
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    Intent deleteIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                return true;
            }

            // Remembers the item and shows progress dialog 3; onPrepareDialog then starts the
            // matching info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out, such as a disabled menu entry or a missing playlist or item, still
        // report the selection as handled.
        return true;
    }

    /**
     * Sets up the toolbar, inflates the controls, wires the buttons and list, and restores saved
     * dialog and progress state. It then builds the playlist directly or asks the manager to load
     * it, unless the manager is already working.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup the main title bar, which is a Toolbar view
        setToolbarTitle(R.string.Audio501637_activity_title);

        // The music controls are in a view stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls in place of the stub. With NO_ID as the inflated id, the
        // inflated root keeps its own layout id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Playlist view is a RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean needCacheState = false;
        // Restores the track-info dialog fields and the refresh flags saved by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means an info fetch was interrupted, which later forces an
            // immediate playlist reload with maxAge 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needCacheState = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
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
        // Auto-play comes from the intent only on a fresh launch, so recreation after rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is not already loading, expandable playlists are loaded asynchronously
        // and fixed ones are built synchronously from the resource arrays. If it is loading, the
        // pending result will still reach the receiver registered in onStart.
        if (!Audio501637_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio501637_track_types, R.array.Audio501637_track_files);
            // If we need to expand, try loading the saved playlist first.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // A maxAge of 0 is passed when a track-info dialog or fetch is being restored, and
                // one day otherwise.
                if (showingTrackInfo || needCacheState) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501637/playlist_939981_647135_501637";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio501637_track_files,
                        R.array.Audio501637_track_titles,
                        R.array.Audio501637_track_descriptions,
                        R.array.Audio501637_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio501637_track_types, R.array.Audio501637_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio501637_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads, if available.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember how the display is rotated.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies a real
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo, so it is not reshown
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();

            // Cancelling the progress dialog cancels the running fetch and clears its state.
            // removeDialog discards the cached instance so the next request builds it anew.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                }
                );

                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Puts share on the toolbar when shareAsAction is set. The refresh item is kept only for
     * expandable playlists, and a refresh requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads, if available.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch, so a cancelled AsyncTask no longer delivers a result to
     * onPostExecute, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and rebuilds the playlist. The
     * repeat items need a playlist. Share builds text from the live track, and stop sends the
     * service's stop action. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving first keeps the scroll position that refreshPlaylistView restores after
                // the rebuild.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String nowPlayingTitle = "";
                // A prepared service supplies the text and appends the URI of a remote item.
                // Otherwise, the playlist's current item is described. If both give an empty
                // string, the app label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingTitle.length() > 0) {
                            nowPlayingTitle += " ";
                        }
                        nowPlayingTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingTitle = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId));
                }

                Intent itemIntent = new Intent(Intent.ACTION_SEND);
                itemIntent.setType("text/plain");
                itemIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                startActivity(itemIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // Let parent class handle item if we don't.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills the dialog just before it shows. For dialog 2, each section's heading, divider and
     * text appear only when its string is non-empty. For dialog 3, the info fetch that suits the
     * item's type starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skips filling when the dialog is not meant to be open or its view has not been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
                            getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView1 = scrollView;
                            // Posted so the scroll is applied after layout; a scroll set before
                            // layout has no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView1.scrollTo(0, trackInfoScrollY);
                                }
                            }
                            );
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem == null) {
                    // No item to fetch for, so the progress dialog is removed; posting defers the
                    // removal until the current prepare call has finished.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        }
                        );
                    }

                    return;
                }

                // Live streams use StreamInfoTask unless this URI already failed, in which case
                // empty metadata is shown straight away.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingItem = audioItem;

                        StreamInfoTask.ResultListener streamListener =
                                new StreamInfoTask.ResultListener() {
                                    @Override
                                    public final void onResult(TrackMetadata metadata) {
                                        showTrackInfo(audioItem,
                                                metadata != null ? metadata : TrackMetadata.empty());
                                    }

                                    @Override
                                    public final void onError(String html, int code) {
                                        // Recording the failed URI makes the next request for this
                                        // stream skip the network fetch.
                                        lastBadHtml = audioItem.uri;
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                        return;
                    }

                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                pendingItem = audioItem;

                DialogCallback listener =
                        new DialogCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };
                // Asset tracks are read through an AssetFileDescriptor opened from the app's
                // assets. With no playlist, the path is relative to Playlist.ASSET_FOLDER.
                if (audioItem.isAsset()) {
                    // Use AssetFileDescriptor instead of a URL string, so we
                    // can load tags from an asset file
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        // Asset paths are relative to the playlist's asset folder when one is set.
                        // Example: folder "tracks" and url "a.mp3" give "tracks/a.mp3".
                        String path = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // still shows with empty metadata.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            }
                            );
                        }

                        return;
                    }
                }

                // Every other track is read by FileInfoTask from its URI; like the other tasks, it
                // ends in showTrackInfo.
                FileInfoTask fileTask = new FileInfoTask(listener);
                pendingTask = fileTask;
                fileTask.execute(new String[] { audioItem.uri });
                break;
            }

            default:
                break;
        }
    }

    /**
     * Ticks the radio items in the shuffle and repeat submenus that match the persisted modes; OFF
     * is the repeat default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle and repeat menu items that match the current modes.

        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null) {
            SubMenu shuffleMenu = subMenu.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null) {
            SubMenu repeatMenu = subMenu.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int whichId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        whichId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMenu.findItem(whichId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match setRingtoneWithStoragePermission. An empty grantResults array, as when
     * the request is interrupted, counts as a denial. The pending state is cleared afterwards
     * whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from another screen reloads an expandable playlist according to the manager's
     * status: EXPANDED triggers a fresh expansion, and SAVED loads the file if it is at most a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio501637_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and refresh state under the keys onCreate reads. The scroll position
     * comes from the live dialog view only while it is showing.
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
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService if no binding is pending, registers the three local receivers once
     * each, and redraws the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if it's not already bound.
        if (!serviceBound && !serviceBindRequested) {
            // The START action with player type 0 is used only for binding; playback starts later
            // through play actions.
            serviceBindRequested = true;
            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup the broadcast receivers and the intent filters for which broadcasts they will process.
        if (audioServiceReceiver == null) {
            // Service broadcasts cover state, now-playing text, position, track changes and
            // errors; AudioServiceReceiver ignores them unless the service is on our playlist.
            IntentFilter intentFilter =
                    new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache task,
     * unbinds, unregisters every receiver and stops blinking. Cached views are cleared so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio501637_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection has not completed yet, clearing both flags so onStart
        // binds again next time.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null; // force re-lookup
        seekBar = null;
        // Collapses the refresh view and clears the deferred-start flag; PlaylistManagerReceiver
        // is unregistered by now, so a running expansion will not stop the spinner itself.
        stopRefreshAnimation();
    }

    /**
     * -1 means no backdrop colour, so only the foreground colours change. Otherwise the controls
     * panel matches the toolbar background.
     */
    @Override
    protected void onToolbarSwatchReady(int backdropColor, int foregroundColor) {
        if (backdropColor != -1) {
            toolbarColor = backdropColor;

            // If there is a music control panel on the page, color
            // it to match the toolbar.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the long-press menu for one row. Group ids match onContextItemSelected, and the item
     * id is the track index. Nothing is added for an invalid index or without a playlist. The
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String menuTitle = audioItem.title;

                    menu.setHeaderTitle(menuTitle);
                    // The track-info entry appears only when the item exists.
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service is on this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an AudioService.PlaybackState constant and is
                // parsed with valueOf.
                String stateString =
                        intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title, shows the pause button and resets the time to
                    // 0 before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    // Stopped resets the seek bar and time, stops the blink, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row state matches playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label directly, alongside the progress
                // loop.
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormat.format(trackPosition));
                }

            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, and the title shows
                // something other than no_track, the new text is blanked instead of shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a later now-playing text or state change overwrites
                // them.
                String errorMessage =
                        intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces ours and is
     * reconciled with the service, a failed load triggers an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is decided against the old playlist, before it is replaced, so the
                // service receives the new list only if it held nothing or was playing our list.
                final boolean needPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The persisted modes are read before the swap and then written onto the loaded
                // playlist, so the user's choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio501637_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track into the new list; the
                    // list is then redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for a load, except the list is not saved here, because expandPlaylist already
                // asked the manager to save after expanding.
                final boolean needPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio501637_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.r.n.b.musik.hip.hop.Audio501637.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner.
                String statusString =
                        intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback. It returns whether any entry changed, and onPostExecute redraws the list only in
     * that case. Each loop checks for cancellation before every item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio501637 owner;

        @Override
        protected final Object doInBackground(Object[] voidParams) {
            Playlist currentPlaylist = owner.playlist;
            boolean dirty = false;

            if (currentPlaylist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
                return new Boolean(dirty);
            }

            // isCacheAvailable gates the on-disk file checks; when it is false, every pinned or
            // downloaded entry is treated as missing its file.
            boolean needCacheCheck = NetworkUtils.isCacheAvailable();
            boolean haveAutodownloadPermission = NetworkUtils.isAvailable();

            // With a service, the pass also sets play states; without one, it only does the pin
            // and file checks in the second loop.
            if (owner.audioService != null) {
                boolean needToSetPlayState = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem nowPlayingItem = needToSetPlayState ? owner.audioService.getCurrentItem() :
                        AudioItem.empty();

                int count = owner.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String link = audioItem.uri;
                    // An item counts as current only when the service is on our playlist;
                    // otherwise nowPlayingItem is AudioItem.empty().
                    boolean currentTrack = audioItem.isSameAs(nowPlayingItem);
                    if (owner.audioCacheService.containsEntry(link)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(link);
                        if (cacheItem.pinned) {
                            // Clear the downloaded flag if the cached file can't be found.
                            if (!(needCacheCheck && owner.cachedFileExists(cacheItem.fileName))) {
                                owner.audioCacheService.setPinned(link, false);
                                dirty = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // An unpinned DOWNLOADED entry whose file exists becomes pinned; if
                            // the file is missing, it drops back to NONE.
                            if (needCacheCheck && owner.cachedFileExists(cacheItem.fileName)) {
                                owner.audioCacheService.setPinned(link, true);
                            } else {
                                owner.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                            }

                            dirty = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading when isAvailable allows it and the item
                        // is downloadable and not a live stream.
                        if (haveAutodownloadPermission &&
                                cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                owner.audioCacheService.download(audioItem.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                                && (!needToSetPlayState || !currentTrack)) {
                            // A PLAYING or STREAMING mark on any track other than the service's
                            // current one is downgraded to STOPPED.
                            owner.audioCacheService.setStatus(link, CacheItem.CacheState.STOPPED);
                            dirty = true;
                        }
                    }

                    // The current track's entry follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. In any other state it is left untouched.
                    if (needToSetPlayState && currentTrack) {
                        CacheItem.CacheState setTo;
                        if (owner.audioService.isPlaying()) {
                            setTo = owner.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                        } else {
                            if (!owner.audioService.isPaused()) {
                                continue;
                            }
                            setTo = CacheItem.CacheState.PAUSED;
                        }
                        owner.audioCacheService.setStatus(link, setTo);
                        dirty = true;
                    }
                }
            } else {
                // Without a service, only the pin and file reconciliation runs; entries that need
                // no change are skipped without marking the list changed.
                int count = owner.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String link = audioItem.uri;
                    if (owner.audioCacheService.containsEntry(link)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(link);
                        if (cacheItem.pinned) {
                            if (needCacheCheck && owner.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            owner.audioCacheService.setPinned(link, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (needCacheCheck && owner.cachedFileExists(cacheItem.fileName)) {
                                owner.audioCacheService.setPinned(link, true);
                            } else {
                                owner.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                            }
                        }
                        dirty = true;
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skips the redraw when the task was cancelled or changed nothing.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
