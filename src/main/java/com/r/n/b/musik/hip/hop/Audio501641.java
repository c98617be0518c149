/*
 * Runs a playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService and keeps the on-screen controls in step with that service. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio501641_PlaylistManager, which
 * hands it back through a static slot and local broadcasts caught by PlaylistManagerReceiver.
 * Playback changes reach the screen as local broadcasts to AudioServiceReceiver, while a
 * one-second progress runnable and a blink timer drive the seek bar and time text. Shuffle and
 * repeat modes live in a shared preference file and are copied to both the local and the service
 * playlist. Context-menu actions set a track as ringtone, notification or alarm sound after a
 * write-settings check and a storage permission request, share it, manage its cached copy, or
 * fetch its metadata into a managed dialog.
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
 * Registers itself as the click listener for every control button and is passed three times to
 * PlaylistAdapter, once per role: item clicks arrive in onItemClick and context-menu creation in
 * onCreateItemContextMenu. The playlist field is the screen's own copy; the service may hold the
 * same instance or a different one, and isPlaying() compares the two rather than reporting audio
 * output.
 */
public class Audio501641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the string "material" and returns its answer.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean flag = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppLabels.getLabelId, and both share
     * actions fall back to that label when no track text is available.
     */
    int defaultTitleRes = -1;

    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private Audio501641.SetRingtoneReceiver ringtoneReceiver;
    private Audio501641.PlaylistManagerReceiver playlistReceiver;
    /**
     * Pending sound request, kept across the write-settings screen and the permission dialog: the
     * menu group id (1, 2 or 3) and the track position. -1 in either field means nothing is
     * pending; every decline, cancel and completed path resets both, and onActivityResult only
     * resumes when both are set.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * toast already showing instead of queuing another one.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track-info dialog should show data; it is saved in the bundle, and
     * onPrepareDialog leaves the dialog untouched while it is false. The dialog's OK button and
     * its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area; onSaveInstanceState reads it from the view and
     * onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * The metadata task now running, or null. onDestroy and the progress dialog's cancel listener
     * cancel it; showTrackInfo and the asset-open failure path clear it.
     */
    MetadataTask trackInfoTask;
    /**
     * Item whose metadata is being fetched. It is set before showDialog(PROGRESS_DIALOG_ID) so
     * onPrepareDialog knows what to fetch, saved as a parcelable, and cleared when the result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose info request reported an error; a later request for that
     * same uri skips the network and shows empty metadata. It is kept in the saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * Text last put in the title view. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Whether the resource arrays describe a playlist that must be loaded or expanded through the
     * playlist manager rather than built at once; it gates saving in onStop, the reload in
     * onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first place that has both a playlist and a bound service, onServiceConnected
     * or refreshAdapter, plays track 0 and clears it.
     */
    private boolean startFromBeginning;

    /**
     * Refresh action from the options menu, or null before the menu exists or when the refresh
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run once refreshMenuItem exists;
     * onCreateOptionsMenu replays it, and it is kept in the bundle.
     */
    private boolean refreshProgress;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Tints for the player controls. Both start equal; applyColorTheme replaces them from the
     * toolbar theme or swatch, and the shuffle and repeat icons switch between them to show their
     * mode.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    /**
     * bindPending is set as soon as bindService is called, before the connection callback, so
     * onStart does not bind twice; onStop unbinds when either flag is set, since a requested bind
     * already holds the connection.
     */
    private boolean playbackBound = false;
    private boolean bindPending = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Alternates on each blinker tick; false means the next tick hides the current time.
     */
    private boolean blinkState = false;

    /**
     * Flag indicating whether the cache service is bound.
     */
    private boolean cacheBound;


    /**
     * Reference to a pending cache service action.
     */
    private TrackInfoLoader cacheServiceRef;

    private AudioCacheService audioCacheService;

    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private       Audio501641.CacheSyncTask cacheTask;
    /**
     * Created with the activity, so posted runnables run on the main thread that built it.
     * showTrackInfo and the asset error path post their UI work through it.
     */
    private final Handler                      handler        = new Handler();

    /**
     * Rotation of the default display read in onCreate; -1 until read or when no display is
     * returned.
     */
    private int displayRotationValue = -1;
    /**
     * Track index requested by the launching intent, or -1. It is read only on a fresh start and
     * used once, by whichever of onServiceConnected or refreshAdapter first has both a playlist
     * and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and playTrackAt. On connect it takes the service from the binder, refreshes
     * the controls, and then reconciles the screen's playlist with the service's before handling
     * any autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder holds the service through a reference that can return null; the later
            // checks on audioService cover that case.
            audioService = (AudioService) binder.serviceReference.get();

            playbackBound = true;

            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time straight away, the
            // same as a Paused broadcast would give.
            if (audioService != null && isPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) { blinker.start(); }
            }

            Playlist servicePlaylist;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs ours, the screen adopts
                // the service's instance so its position and state are shown, and the adapter gets
                // it too. If the service has none or an empty one, ours is handed over. A
                // different non-empty playlist is left alone on both sides.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    servicePlaylist = playlist;
                    audioService.setPlaylist(servicePlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Example: autoPlayTrack 2 with the service stopped plays track 2; with the
                // service paused on another playlist it also plays 2; with the service playing, or
                // paused on this same list, nothing starts. The request is dropped in every case,
                // so it fires at most once.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }

            // Icons come from the saved preferences rather than from either playlist, so they show
            // what the next toggle will read.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackBound = false;
        }
    };


    /**
     * Receives the cache service: it records the instance and picks the cache files. Disconnect
     * clears both the bound flag and any pending cache action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, then the activity's own cache file name is
            // given to loadIfNotFound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio501641_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility: with blinkState false the time is hidden and the
                // flag becomes true, so the next tick shows it again. stopBlinking forces it
                // visible when the timer stops.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected void setContentView() {
        // The views looked up in onCreate, applyColorTheme and the update methods all come from
        // this layout and the music_controls stub inside it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside the app's process; the three receivers registered in
        // onStart all go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501641_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id given in
            // their own layout instead of taking the stub's. If inflation yields nothing, the stub
            // is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsContent = controlsStub.inflate();
            if (controlsContent == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayControls swaps their
        // visibility often; the other buttons are only wired to onClick here.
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

        // The layout must contain the recycler: it is used without a null check here and in
        // playTrackAt and the broadcast receivers.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the
        // layout size of the RecyclerView
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingItem means a fetch was in progress, so it counts as restoring track
            // info even when the dialog flag was false. That flag in turn picks the playlist max
            // age used below.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM_BUNDLE_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            // Defaults to 0 when the dialog was not showing at save time, since the scroll value
            // is only stored then.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            // Only a saved title is reapplied; without one the title view keeps its layout text
            // until updatePlaybackUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }


            refreshProgress = savedInstanceState.getBoolean(REFRESHING_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);

            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_BUNDLE_KEY);

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, so recreating the screen, for
        // example on rotation, does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INTENT_KEY, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // If the playlist manager is idle, the list is either loaded (expandable) or built right
        // away from the four resource arrays. If it is busy, its broadcast will deliver the list
        // later and this branch only restores the refresh state.
        if (!Audio501641_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501641_track_types, R.array.Audio501641_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes PLAYLIST_MAX_AGE_MILLIS, 86,400,000 ms; a screen
                // showing or restoring track info passes 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable path: the playlist is built synchronously with the saved shuffle
                // and repeat modes, and refreshAdapter shows it at once, with no broadcast round
                // trip.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = Audio501641.STORAGE_KEY;
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Audio501641_track_files, R.array.Audio501641_track_titles, R.array.Audio501641_track_descriptions, R.array.Audio501641_track_types);

                // set any build() options
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start works out expandability again; a recreated
            // screen keeps the bundle values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio501641_track_types, R.array.Audio501641_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio501641_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only records refreshProgress, which
                // onCreateOptionsMenu replays.
                updateRefreshAnimation();
            }
        }

        // Set the volume control buttons to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad setup
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // DEFAULT_SWATCH_COLOR is -1, which makes applyColorTheme take both tints from the toolbar
        // theme until a swatch arrives in onToolbarSwatchReady.
        applyColorTheme(DEFAULT_SWATCH_COLOR);
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and only given the new
     * playlist afterwards, so the listeners set at creation stay in place. It then scrolls to the
     * saved row and, when a service is bound, handles a pending autoplay or start-from-beginning
     * request. Does nothing if the recycler is missing.
     */
    private void refreshAdapter() {

        if (recycler == null) { return; }

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501641);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is the activity's private preference file, separate from
        // APP_PREFERENCES; savePlaybackState writes listIndex into it, and 0 is used when nothing
        // was saved.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The requested track starts only if the service is stopped, or is paused on a
                // different playlist. A service already running this list is not interrupted. The
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay and no start request there is nothing to play, so the method
                // ends here.
                if (!startFromBeginning) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * Shared preference file holding the repeat and shuffle modes, so they persist across
     * launches; getSavedRepeatMode and getSavedShuffleMode read it.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, defaulting to OFF when none was saved. The stored text goes through
     * Enum.valueOf, so it must be a RepeatMode name, as setRepeatMode writes. The playlist,
     * service and OFF fallbacks apply only when no preference file is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the shuffle mode, stored under
     * PLAYLIST_SHUFFLE_MODE_KEY with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on each call because onStop clears the field. When the service does
     * not hold this playlist, everything returns to the placeholder state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaying()) {
                seekBar.setEnabled(true);
                // Duration and position are only read once the service reports the track prepared;
                // before that the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when none is shown yet or it is
                    // the no-track placeholder, so a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int currentSeekPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition is treated as no position: the bar is set to 0
                    // and the text to 0:00. The same -1 check applies to the duration below.
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        text = TimeFormat.format(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    text = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(text);

                    // The progress runnable is scheduled only while audio is actually playing; it
                    // reschedules itself each second until playing stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only changes with fromUser true seek, so the
                // setProgress calls from the runnable and the broadcasts never send the player
                // back to where it already is.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());

            } else {
                // Placeholder state: a disabled bar at 0, the play button, 0:00 times, the
                // no-track title and no blinking. The adapter is told to redraw so every row is
                // bound again.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the bound service holds this screen's playlist (isSameAs), whatever its playback
     * state; it does not mean audio is playing. Most UI updates and the service receiver's filter
     * depend on it.
     */
    private boolean isPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if the app is prepared to make changes to the system settings file
     * denoted by the {@link Settings.System#CONTENT_URI Settings.System.CONTENT_URI} URI.
     *
     * @return true if the app has permission to make changes to system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this, so the method returns true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of setting a sound on API 23 and up when settings cannot be written. The request
     * is stored in the fields before the dialog, because the answer only comes back in
     * onActivityResult under PERMISSIONS_WRITE_SETTINGS_REQUEST_CODE. OK opens the system screen
     * for this package; any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean goSettings = false;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        goSettings = true;
                        break;
                    default:
                        break;
                }
                if (goSettings) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:com.r.n.b.musik.hip.hop");
                    intent.setData(uri);
                    startActivityForResult(intent, PERMISSIONS_WRITE_SETTINGS_REQUEST_CODE);
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * A device without a telephony manager is treated as a phone; only a reported phone type of
     * NONE returns false. It hides the ringtone menu entry and refuses ringtones on devices
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of setting a sound: storage permission. If it is already granted, the sound is
     * set at once. Otherwise a request is made, and its result arrives in
     * onRequestPermissionsResult with the menu group id as request code. This is why the menu
     * group ids double as request codes.
     */
    private void requestPermissionAndSetSound(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        boolean granted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (!granted) {

            // When the system asks for a rationale, a dialog explains the need first; OK then
            // makes the request with the stored code, and any other answer drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds requestCode here, because
                                // only a decline or cancel resets it.
                                ActivityCompat.requestPermissions(Audio501641.this,
                                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No rationale needed: the system dialog is shown right away with the menu group
                // id as the request code.
                ActivityCompat.requestPermissions(Audio501641.this,
                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
            // The pending fields stay set here; onRequestPermissionsResult reads the track from
            // permissionTrackIndex and clears both.
            return;
        }

        // An unknown request code sets nothing; the fields are cleared anyway.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP_ID:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_MENU_GROUP_ID:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_MENU_GROUP_ID:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;

    }

    /**
     * Returns the localized name for a RingtoneManager type, used in the error toasts. Any other
     * type throws IllegalArgumentException; the callers here only pass the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for ringtones only, a phone. Each failure shows its own toast and stops. On success
     * SetRingtoneService does the work with the item, the playlist folder and the type, and
     * reports through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAudioAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index yields null, which falls to the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the repeat mode: ONE_TRACK gets its own drawable, OFF is tinted with activeIconColor,
     * while ONE_TRACK and ALL_TRACKS end up with defaultIconColor. The mode must not be null,
     * since a switch on a null enum throws.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the name
     * with commit, which writes synchronously, so the next getSavedRepeatMode sees it. A null or
     * empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // save
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }

        // give user some feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * reset the drawable and use activeIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local and the service playlist, shuffling when turned on. The service
     * copy is shuffled only when its order differs from the local one after the local shuffle, so
     * a list shared with the service (see onServiceConnected) is reordered once. Turning shuffle
     * off sets the mode without reordering here. The mode is then saved like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // save
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_SHUFFLE_MODE_KEY, shuffleMode.name());
                edit.commit();
            }
        }

        // give user some feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view is skipped without error.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Same cached lookup as setCurrentTimeText, for the total-time view.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The playlist does not travel in the intent: it is placed in the manager's static slot first,
     * and the SAVE intent only names the file. The result comes back as a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio501641_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", Audio501641.PLAYLIST_FILENAME);
        Audio501641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Shows pause and hides play only when isActive is true and the service holds this playlist;
     * in all other cases play is shown. Example: isActive true while the service plays another
     * list gives the play button.
     */
    private void updatePlayControls(boolean isActive) {
        boolean isPlaying = isActive && isPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs every 1000 ms while the service reports playing, rescheduling itself on the seek bar,
     * and stops once playing ends or the seek bar is gone. A -1 position is passed to setProgress,
     * which clamps it to 0, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText("0:00");
                    }

                    boolean isActive = audioService.isPlaying();
                    if (isActive)  { seekBar.postDelayed(progressUpdater, 1000); }
                }
            }
        }
    };

    /**
     * Plays the row at trackIndex: the index is set on the playlist first, then the item is read
     * through the adapter, and nothing is sent if there is no item or no service. The service
     * receives this playlist before the play intent that carries the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)(recycler.getAdapter());
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        boolean isValid =  item != null;
        if (isValid && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
            startService(svcIntent);

            // Reset the current title view
            titleView = null;

            // Bind to the service so we can monitor playback
            if (!playbackBound) {
                // bindPending is set before bindService so onStart, if it runs before the
                // connection arrives, does not bind again; when already bound the controls are
                // refreshed at once instead.
                bindPending = true;
                bindService(svcIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Starts the spinner if the refresh item exists and clears refreshProgress; without the item
     * it sets refreshProgress so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshAnimation() {
        boolean saveProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            saveProgress = true;
        }
        refreshProgress = saveProgress;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays. The playlist
     * built here carries only the path and saved options, and goes through the static slot because
     * the intent carries resource ids only. Completion arrives as PLAYLIST_EXPANDED, or an ERROR
     * broadcast with ERROR_EXPANDING, and both stop the spinner started at the end.
     */
    private void expandPlaylist() {
        // start playlist expander intent
        Intent svcIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501641_PlaylistManager.class);

        // build() returns a new Playlist that is handed to the playlist manager
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = Audio501641.STORAGE_KEY;

        // set any build() options
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio501641_PlaylistManager.setCurrentPlaylist(expander.build());


        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501641_track_files);
        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501641_track_titles);
        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501641_track_descriptions);
        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501641_track_types);

        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", Audio501641.PLAYLIST_FILENAME);

        // flag the playlist manager to save the playlist after it has been expanded
        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        updateRefreshAnimation();
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME no older than maxAgeMillis. A PLAYLIST_LOADED
     * broadcast installs the result, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.action.LOAD", null, this, Audio501641_PlaylistManager.class);
        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", Audio501641.PLAYLIST_FILENAME);
        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service still holds a playlist equal to the screen's current one, no
                // index is carried over. Otherwise, when the service holds an unrelated playlist,
                // this returns and the service keeps it.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if the item there is still its current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: the service's track sits at index 2 in the
                    // new list; indexOf returns 2 and the new list is set to 2. With no current
                    // item the index stays -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state; it is then handed to the service,
                // which also happens when the service had no playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops the blink timer and leaves the time visible; it does nothing until the time view has
     * been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored.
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
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents; previous and next move the service when it holds this list, or only the local
     * cursor otherwise; shuffle and repeat cycle the saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or 0 without a playlist.
                svcIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                getEventName();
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
            if (isPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist, so the button, the icons and the
            // options menu agree.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (getSavedRepeatMode()) {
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

    /**
     * Plays the list item that was clicked.
     *
     * @param position the list position that was clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) { return; }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items use the row position as item id and the action as group id, which
     * onContextItemSelected decodes. Nothing is added for an invalid position; the track-info
     * entry needs a non-null item and the ringtone entry needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(AUDIO_SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the position from the item id and the action from the group id. The three sound
     * actions go through the write-settings step when it is missing, then the storage permission.
     * Example: ringtone on API 23 and up without write access shows the settings dialog, returns
     * in onActivityResult and then reaches requestPermissionAndSetSound with the same group id and
     * position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An id of -1 carries no position, so the item goes to the base class.
        if (position != -1) {
            boolean played = false;
            int id;
            id = item.getGroupId();
            switch (id) {
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSet(RINGTONE_MENU_GROUP_ID, position);
                        } else {
                            requestPermissionAndSetSound(RINGTONE_MENU_GROUP_ID, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSet(NOTIFICATION_SOUND_MENU_GROUP_ID, position);
                        } else {
                            requestPermissionAndSetSound(NOTIFICATION_SOUND_MENU_GROUP_ID, position);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSet(ALARM_SOUND_MENU_GROUP_ID, position);
                        } else {
                            requestPermissionAndSetSound(ALARM_SOUND_MENU_GROUP_ID, position);
                        }
                    }
                    break;
                case TRACK_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem lastItem = playlist.getItem(position);
                        if (lastItem != null) {
                            lastItem.type.isLiveStream();

                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the metadata fetch.
                            pendingItem = lastItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case AUDIO_SHARE_MENU_ID:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String message = buildNowPlayingText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads the track and plays it when done: a play intent and a playlist load
                // intent are wrapped in PendingIntents. PendingIntent matching ignores extras, so
                // distinct request codes from IdGenerator keep each one apart from earlier ones of
                // the same kind. The bound cache service gets the call directly; without it a
                // DOWNLOAD intent with the same data starts the service.
                case 11: {
                    // download the track and play it when finished
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Intent playIntent = buildPlayIntent(playlist, position, selectedItem.title);
                            Intent loadIntent = Audio501641_PlaylistManager.createLoadIntent(this, Audio501641.PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent stops the action with a toast; the menu event
                            // still counts as handled.
                            if (pendingPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            played = true;
                        }
                    }
                    break;
                }
                // Download without playing, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false. Live streams and items that are not downloadable are skipped.
                case 12: {
                    // download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    // cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Both ids play the row and count as a play.
                case 14:
                case 15:
                    playTrackAt(position);
                    played = true;
                    break;
                // Pause and stop act only when the service holds this list and the row is its
                // current track, so another row's menu cannot pause the playing track.
                case 16: {
                    // pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                }
                case 17: {
                    // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                }
                // The current track of the service's list is rewound and its cache progress reset;
                // for any other row only the cache progress is reset, and only with a bound cache
                // service. The rows are redrawn when anything changed.
                case 18: {
                    // seek to start
                    if (audioService != null && playlist != null) {
                        boolean updateTitle = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            // update cache entry progress
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            updateTitle = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updateTitle = true;
                        }

                        if (updateTitle) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19: {
                    // delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Only the playing actions reach the analytics getters.
            if (played) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Share is shown as an action when enabled and removed otherwise. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the list position and expands the playlist again. The shuffle entries leave
     * valid false, so after changing the mode the item is also offered to the base class; the
     * repeat entries only act when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valid = false;
            int id = item.getItemId();
            Playlist.ShuffleMode shuffleMode = null;
            switch (id) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                valid = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    valid = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    valid = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    valid = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                valid = true;
                break;

            case R.id.share:
                // Share text: the service's now-playing text, plus the uri for a remote item, when
                // the service is prepared; otherwise the local current item's text; otherwise the
                // app label. Example: title Song A on a remote item with uri u gives the
                // listening_to text for Song A followed by a space and u.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String shortTitle = audioService.getNowPlayingText();
                    if (shortTitle != null && shortTitle.length() > 0 && !shortTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, shortTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleRes));
                }

                Intent shareIntent =new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                valid = true;
                break;

            case R.id.stop:
                Intent svcIntent;
                if (audioService != null) {
                    svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                valid = true;
                break;
            default:
                // Not one of our buttons
                break;
        }

        if (valid) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves state when the user is leaving the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers leaving the screen by any route. retainingInstance is reset and set
        // again only by onRetainCustomNonConfigurationInstance, which runs when the activity is
        // recreated for a configuration change.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled with interruption allowed, and the item and service
        // references are dropped before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: each id is created here once and filled in onPrepareDialog on every show.
     * The track-info view is kept in trackInfoView for that step, and both ways of closing it
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Create the AlertDialog object and return it
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog so the next request builds a fresh one. Nothing is removed when no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the title, with a placeholder when empty, and shows each of artist, album, year,
        // stream status and description with its heading and divider only when its text is
        // non-empty.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView tv = null;
            String titleStr = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle
                : getString(R.string.track_has_no_title);

            tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(titleStr);
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);

                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its content,
                        // when the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }

        } else if (id == PROGRESS_DIALOG_ID && pendingItem != null) {
            // Starts the fetch for pendingItem. This branch also runs when a managed progress
            // dialog is restored after recreation, which is how a saved pendingItem resumes its
            // fetch.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask; on error the uri is recorded in lastBadHtml and
                // the dialog still opens, with empty metadata.
                if (item.type.isLiveStream()) {

                    // A live URL equal to lastBadHtml is not fetched again; an empty result is
                    // shown instead.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                            @Override
                            public void onError(String html, int code) {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {

                    pendingItem = item;

                    DialogCallback listener = new DialogCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    // Non-live items: assets are read through an AssetFileDescriptor, other uris
                    // by FileInfoTask. Both report through DialogCallback, which opens the dialog
                    // with empty metadata plus the item's own title and description.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            // The playlist folder, or the default asset folder without a playlist,
                            // is joined with a slash. Example: folder audio and uri a.mp3 open
                            // audio/a.mp3; an empty folder leaves the uri as it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending state, then on the
                            // next pass of the main loop removes the progress dialog and shows the
                            // item title as a toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio501641.this, item.title, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    } else {
                        FileInfoTask remoteTask = new FileInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }

                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // No pending item, for example after a cancel: the dialog is removed on the next pass
            // of the main loop rather than during prepare.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, the playlist id when present,
     * the manager's action prefix and any non-empty title; download-then-play wraps it in a
     * PendingIntent.
     */
    private Intent buildPlayIntent(Playlist playlist, int trackNum, String trackTitle) {
        Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackNum);
        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501641_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", trackTitle);
        }

        return playIntent;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshAdapter to scroll to, plus
     * the playlist's player state and current index, in the activity's private preferences; commit
     * writes synchronously.
     */
    private void savePlaybackState() {
        // Remember where we're at in the playlist
        if (layoutManager != null) {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == -1) {
                newIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newIndex);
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
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A background equal to DEFAULT_SWATCH_COLOR leaves the controls background alone; any
        // other color paints it. The foreground is always applied, and -1 there means the theme
        // tints.
        if (bg != DEFAULT_SWATCH_COLOR) {
            toolbarColor = bg;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(fg);
    }

    /**
     * Sets defaultIconColor from the given foreground, or from the toolbar theme's primary color
     * when fg is -1, and activeIconColor from the theme's inactive color for it. Playback buttons
     * and times take the default tint, shuffle and repeat the active one; later icon updates may
     * change those two.
     */
    private void applyColorTheme(int fg) {

        if (fg == -1) {
            // fetch the default icon color from the toolbar theme
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                this.defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attrId));
            }
        } else {
            this.defaultIconColor = fg;
        }

        // fetch the active icon color from the toolbar theme
        activeIconColor = defaultIconColor;
        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, attrId), defaultIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen: if writing is now allowed and a request is
        // pending, it continues to the storage step; otherwise the pending request is dropped. The
        // base class still sees every result.
        if (requestCode == PERMISSIONS_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestPermissionAndSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Request codes are the menu group ids passed by requestPermissionAndSetSound;
        // permissionTrackIndex holds the track.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP_ID:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_MENU_GROUP_ID:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_MENU_GROUP_ID:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // The result is for some other permission request
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared after every result, including a refusal and the
        // base-class case.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons, so it tells them apart by the which argument; a
     * back press or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is shown; repeat defaults to the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501641_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM_BUNDLE_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
        outState.putBoolean(REFRESHING_BUNDLE_KEY, refreshProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStart() {
        // Binds the service with the START action unless a bind is done or requested, registers
        // the three local receivers once each, and refreshes the controls. onStop undoes each
        // step, so bindings and receivers are held only while the screen is started.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the playback service
        if (!playbackBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver for receiving status updates from the service
        if (audioReceiver == null) {
            // Five service actions reach AudioServiceReceiver; the null checks keep any receiver
            // from being registered twice.
            IntentFilter audioFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register the broadcast receiver for set ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio501641.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register the broadcast receiver for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio501641.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }


        // Update the UI to reflect the current status of the service
        updatePlaybackUi();

    }

    /**
     * Saves the playlist when the user is leaving the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist for next time
        if (playlistExpandable && !Audio501641_PlaylistManager.isSavingOrExpanding(this)) { savePlaylist(); }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the playback service
        if (playbackBound || bindPending) {
            // A pending bind is unbound too, since the connection was already handed to
            // bindService; both flags reset so the next onStart binds afresh.
            unbindService(playbackConnection);
            playbackBound = false;
            bindPending = false;
        }

        // Unregister the audio broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the set ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A stopped screen neither blinks nor spins; the view references are dropped so the next
        // start looks them up again.
        stopBlinking();

        // dispose of ui objects
        titleView = null;
        seekBar = null;

        // stop any refresh animation going on
        stopRefreshAnimation();
    }

    /**
     * Picks up the manager's last status when the screen comes back: EXPANDED expands again, SAVED
     * reloads with the 24-hour limit, and other states do nothing. Only expandable playlists take
     * part.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio501641_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Formats a track for sharing: the title, then artist, album and year in parentheses joined by
     * commas, then the uri for remote items; without a title the uri alone. Example: title Song,
     * artist A, no album, year Y gives Song (A, Y). The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackStr = "";
        if (item != null) {
            String titleStr = item.title;
            if (titleStr != null && titleStr.length() > 0) {
                trackStr = titleStr;

                String artist = item.artist;

                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackStr += " (";
                    if (hasArtist) {
                        trackStr += artist;
                        if (hasAlbum) {
                            trackStr += ", " + album;
                        }
                        if (hasYear) {
                            trackStr += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackStr += album;
                        if (hasYear) {
                            trackStr += ", " + year;
                        }
                    } else if (hasYear) {
                        trackStr += year;
                    }
                    trackStr += ")";
                }

                if (item.isRemote()) {
                    if (trackStr.length() > 0) {
                        trackStr += " ";
                    }
                    trackStr += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackStr = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackStr);
    }

    /**
     * Clears the pending fetch state at once, then on the main loop removes the progress dialog,
     * fills the dialog fields and shows the track-info dialog. Artist, album and year are emptied
     * so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackResult) {

        this.pendingItem = null;
        trackInfoTask = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(PROGRESS_DIALOG_ID);

                    String shoutcastStr = "";

                    // Compared by reference with TrackMetadata.empty(). Only another result adds its
                    // details and the listener lines.
                    if (trackResult != null && trackResult != TrackMetadata.empty()) {
                        // With a song title in the result, the title shows the item title, a blank
                        // line and the song title; otherwise the item title alone. The stream
                        // block lists online or offline, then listener counts and bitrate, one per
                        // line.
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = (trackResult.getSongTitle().length() > 0)
                            ? item.title + eol + eol +
                            trackResult.getSongTitle()
                            : item.title;
                        String status = getString(trackResult.online != 0
                                                  ? R.string.metadata_status_online
                                                  : R.string.metadata_status_offline);

                        shoutcastStr = status +
                            eol + getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)) +
                            eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)) +
                            eol + getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)) +
                            eol + getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, including when lastBadHtml is
     * null.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the analytics event name, audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Synchronizes the cache state of every playlist track with the cache service and the player.
     */
    final class CacheSyncTask extends android.os.AsyncTask {
        /**
         * Must be set before execute: doInBackground uses it without a null check.
         */
        Audio501641 activity;

        /**
         * Walks every playlist row in the background, stopping early once cancelled, and brings
         * the cache entries in line with the files on disk and with what the service is doing.
         * Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean updated = false;

            boolean keepAudioInCache;
            boolean audioAutoDownload;

            boolean forSelectedIsSame;
            boolean isPlaying;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The first flag decides whether cached files may be kept, the second whether
                // queued downloads may start.
                keepAudioInCache = NetworkUtils.isCacheAvailable();
                audioAutoDownload = NetworkUtils.isAvailable();

                if (activity.audioService != null) {
                    forSelectedIsSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // so no row counts as playing.
                    AudioItem selectedItem = forSelectedIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();

                    // check each track for its cache status and update if necessary
                    for (int pos=0; pos<playlistSize && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String itemUrl = item.uri;
                            isPlaying = item.isSameAs(selectedItem);

                            if (activity.audioCacheService.containsEntry(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                // A pinned entry stays pinned only while caching is available and
                                // its file exists under the cache path; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean keepItem = false;
                                    if (keepAudioInCache) {
                                        String path = cacheItem.fileName;
                                        if (activity.audioCacheService != null && path != null && path.length() > 0) {
                                            String fullCachePath = activity.audioCacheService.getCachePath(path);
                                            if (new File(fullCachePath).exists()) {
                                                keepItem = true;
                                            }
                                        }
                                    }
                                    if (!keepItem) {
                                        activity.audioCacheService.setPinned(itemUrl, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    // An unpinned DOWNLOADED entry is pinned when caching is
                                    // available and its file still exists, and reset to NONE
                                    // otherwise.
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepItem = false;
                                        if (keepAudioInCache) {
                                            String path = cacheItem.fileName;
                                            if (activity.audioCacheService != null && path != null && path.length() > 0) {
                                                String fullCachePath = activity.audioCacheService.getCachePath(path);
                                                if (new File(fullCachePath).exists()) {
                                                    keepItem = true;
                                                }
                                            }
                                        }
                                        if (keepItem) {
                                            activity.audioCacheService.setPinned(itemUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // QUEUED entries start downloading when the network allows, except
                                // live streams and items that are not downloadable. A PLAYING or
                                // STREAMING entry that is not the service's current track is
                                // marked STOPPED.
                                if (audioAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!forSelectedIsSame || !isPlaying) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }

                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if (forSelectedIsSame && isPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(itemUrl, newState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(itemUrl, newState);
                                    updated = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without the playback service only the pin and file checks run; queued and
                    // playing states are not touched.
                    int playlistSize = activity.playlist.size();

                    // check each track for its cache status and update if necessary
                    for (int pos=0; pos<playlistSize && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.containsEntry(itemUrl) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.pinned) {
                                    boolean keepItem = false;
                                    if (keepAudioInCache) {
                                        String path = cacheItem.fileName;
                                        if (activity.audioCacheService != null && path != null && path.length() > 0) {
                                            String fullCachePath = activity.audioCacheService.getCachePath(path);
                                            if (new File(fullCachePath).exists()) {
                                                keepItem = true;
                                            }
                                        }
                                    }
                                    if (!keepItem) {
                                        activity.audioCacheService.setPinned(itemUrl, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepItem = false;
                                        if (keepAudioInCache) {
                                            String path = cacheItem.fileName;
                                            if (activity.audioCacheService != null && path != null && path.length() > 0) {
                                                String fullCachePath = activity.audioCacheService.getCachePath(path);
                                                if (new File(fullCachePath).exists()) {
                                                    keepItem = true;
                                                }
                                            }
                                        }

                                        if (keepItem) {
                                            activity.audioCacheService.setPinned(itemUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object obj) {
            boolean result = (Boolean)obj;
            if (!isCancelled() && result) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Custom broadcast receiver for receiving status updates from the media playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {

            String action = i.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another list's
            // playback never touches these controls.
            boolean active = isPlaying();

            if (!active) { return; }

            if (action == null) {
            } else if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = i.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                i.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title, the pause button and a reset position,
                    // and ends any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time; Playing,
                    // Preparing and Stopped end it.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) { blinker.start(); }
                        break;

                    case Stopped:
                        // The seek bar may not be looked up yet, so it is found here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();

                        // don't erase the building Now Playing Text broadcast or title already on screen
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and time only when the seek bar is known.
                    int seekPosition = i.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // don't erase the building Now Playing Text broadcast or title already on screen
                        text = "";
                    }
                } else {
                    // An empty or missing text becomes the no-track placeholder.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title.
                String errorMessage = i.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Custom broadcast receiver for receiving status updates from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {

            String action = i.getAction();

            if (action == null) {
            } else if ("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // with the old list; a service with no playlist also counts.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded list comes from the manager's static slot; the saved repeat and
                // shuffle modes replace whatever it carried before it is synced with the service
                // and shown.
                Playlist savedPlaylist = Audio501641_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list is saved again right away.
                    savePlaylist();

                    // If the service held the old list, or none, it now gets the new instance.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Same paused-blink rule as onServiceConnected.
                    if (audioService != null && isPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: build it from the resources instead.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load steps except saving, since the EXPAND intent already
                // asked the manager to save, and always ends the spinner, even when no playlist
                // arrives.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist savedPlaylist = Audio501641_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.Audio501641.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = i.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant. Only an expansion
                    // error needs handling here, to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Custom broadcast receiver for receiving ringtone broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {

            String action = i.getAction();

            if (action == null) {
            } else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Custom broadcast receiver for receiving broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    private static final String STATUS_TEXT_BUNDLE_KEY               = "StatusText";

    private static final String TRACK_INFO_ITEM_BUNDLE_KEY           = "GettingTrackInfo";

    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY      = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY           = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY          = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY         = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY          = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY    = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY       = "TrackInfoScrollY";

    /**
     * Holds refreshProgress, the pending spinner request.
     */
    private static final String REFRESHING_BUNDLE_KEY                = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY       = "NeedRefreshAction";

    private static final String IS_EXPANDABLE_BUNDLE_KEY             = "PlaylistIsExpandable";

    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY        = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_BUNDLE_KEY             = "LastBad7Html";

    /**
     * Name of the shared preference file for the repeat and shuffle modes, kept apart from the
     * activity preferences used for the list position.
     */
    private static final String APP_PREFERENCES                      = "com.r.n.b.musik.hip.hop.AudioActivity";
    private static final String PLAYLIST_REPEAT_MODE_KEY             = "REPEAT_MODE";
    /**
     * This key stores the shuffle mode name.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_KEY            = "PLAYLIST_MODE";

    /**
     * Path given to every PlaylistBuilder here.
     */
    private static final String STORAGE_KEY                          = "Audio501641/playlist_939981_647135_501641";

    /**
     * -1 marks no swatch color; applyColorTheme reads -1 as use the theme.
     */
    private static final int DEFAULT_SWATCH_COLOR                  = -1;

    /**
     * Request code for the write-settings screen; it differs from the menu group ids 1 to 3 that
     * serve as permission request codes.
     */
    private static final int PERMISSIONS_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids. They share numbers with menu group ids, but the two sets go to different
     * calls and are never compared with each other.
     */
    private static final int PROGRESS_DIALOG_ID                    = 3;
    private static final int TRACK_INFO_DIALOG_ID                  = 2;

    private static final int AUDIO_SHARE_MENU_ID                   = 4;

    /**
     * These three context menu group ids also serve as permission request codes.
     */
    private static final int RINGTONE_MENU_GROUP_ID                = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID      = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID             = 3;
    /**
     * Group id of the track-info entry; it only needs to differ from the other group ids handled
     * in onContextItemSelected.
     */
    private static final int TRACK_INFO_MENU_GROUP_ID              = 6;

    /**
     * Intent extra read in onCreate on a fresh start; -1 when absent.
     */
    private static final String AUTOPLAY_TRACK_INTENT_KEY            = "AutoPlayTrack";

    /**
     * File the manager loads and saves; every load, save and expand intent names it.
     */
    private static final String PLAYLIST_FILENAME                    = "Audio501641_playlist.json";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. onCreate passes 0 instead when track info is showing or
     * being restored; onRestart always passes this value.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS                = 1000L * 60L * 60L * 24L;      // Playlist expire after 24 hours
}
