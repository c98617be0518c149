/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous requests to a bound
 * AudioService as intents through startService. Loading, expanding and saving the playlist run in
 * Audio501626_PlaylistManager, which passes results back through a shared static playlist and
 * local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into seek bar, time and title updates. onStart binds the audio service and registers
 * the receivers, and onStop undoes both, so UI updates only arrive between those two calls.
 * Context menu actions set a track as a system sound after permission steps, share it, manage
 * cached downloads, or fetch its details into a dialog.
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
 * Implements the row click and row context menu callbacks of PlaylistAdapter as well as the click
 * listener for the transport buttons, so this one instance receives all user input for the screen
 * and routes it to the playlist, the audio service or the cache service.
 */
public class Audio501626 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // -------------------------------------------------------------------------
    // Request codes, dialog ids and context menu groups
    // -------------------------------------------------------------------------

    private static final int ringTone = 1;
    /**
     * Together with ringTone these codes name the kind of sound to set; the same values go into
     * pendingRequestCode and are passed as permission request codes, so onRequestPermissionsResult
     * can map a result back to a sound type. write_settings is the activity result code for the
     * system write-settings screen.
     */
    private static final int notificationSound = 2;
    private static final int alarmSound = 3;
    private static final int write_settings = 50;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; the group tells onContextItemSelected which action was picked, while
     * the item id carries the row position. The menu built in onCreateItemContextMenu adds groups
     * 1, 2, 3, 4 and 6; the other groups are handled in onContextItemSelected when an item
     * carrying them arrives.
     */
    private static final int onCreateRingtoneItem = 1;
    private static final int onCreateNotificationSoundItem = 2;
    private static final int onCreateAlarmSoundItem = 3;
    private static final int onCreateShareItem = 4;
    private static final int onCreateTrackInfoItem = 6;
    private static final int onCreateDownloadUrisItem = 11;
    private static final int onCreateDownloadOnlyUrisItem = 12;
    private static final int onCreateCancelDownloadItem = 13;
    private static final int onCreatePlayItem = 14;
    private static final int onCreatePlayOnlyItem = 15;
    private static final int onCreatePauseItem = 16;
    private static final int onCreateStopItem = 17;
    private static final int onCreateRestartItem = 18;
    private static final int onCreateDeleteDownloadItem = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // -------------------------------------------------------------------------
    // Services
    // -------------------------------------------------------------------------

    private AudioService audioService;
    /**
     * Null until cacheConnection reports a connection. The download and delete actions fall back
     * to starting AudioCacheService with an intent when it is null, while cancel, restart and the
     * cache sync need it bound.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The playlist shown on this screen. It may be a different object from the one the audio
     * service plays, so controls compare them with isSameAs before sending a command to the
     * service.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheSession;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // -------------------------------------------------------------------------
    // Receivers
    // -------------------------------------------------------------------------

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered through it in onStart, so they only
     * see broadcasts sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // -------------------------------------------------------------------------
    // Track info
    // -------------------------------------------------------------------------

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState, reset
     * to 0 for each new dialog, and restored by onPrepareDialog posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, set by fillTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section of the dialog. All of them are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null while the progress dialog is meant to be
     * showing; it is saved as a Parcelable so the fetch starts again after recreation, and cleared
     * once a result or a cancel arrives.
     */
    AudioItem gettingTrackItem;
    /**
     * The running details task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose details request reported an error; isNewHtml
     * compares against it so that stream is not queried again. Saved in the instance state, and
     * volatile so a write made on another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be up; the OK button and cancel clear it. When it is
     * restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showTuneIn;

    // -------------------------------------------------------------------------
    // Player state
    // -------------------------------------------------------------------------

    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * True when the track list comes through the playlist manager rather than straight from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate sets
     * it false and every consumer clears it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view serves as the loading indicator; null before the
     * menu exists or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation and clears it. Saved across recreation.
     */
    private boolean StartProgressWhenActionReady;
    /**
     * Whether the refresh entry stays in the options menu; true only for playlists that can be
     * expanded.
     */
    private boolean NeedRefreshAction;
    /**
     * Views below are looked up lazily and cached; onStop nulls the title and seek bar references
     * so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app label id has not been looked up yet; onCreate fills it for the share text
     * fallback.
     */
    int appLabelId = -1;
    /**
     * The sound action and track index waiting on a permission step; -1 means none. Both are set
     * together and reset together once the step is granted, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB tints for controls and mode icons; both start as the same value and applyToolbarTheme
     * derives them from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bindService call whose connection has not been torn down; onStart
     * checks both flags so it does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // -------------------------------------------------------------------------
    // Options menu
    // -------------------------------------------------------------------------

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share entry is shown as an always-visible action with an icon; otherwise it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    // -------------------------------------------------------------------------
    // Miscellaneous member fields
    // -------------------------------------------------------------------------

    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread for an Activity, so
     * Runnables posted to it run where dialog calls are allowed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    // Index of the track to start playing when the activity was launched for it
    private int autoPlayTrack = -1;

    // -------------------------------------------------------------------------
    // Audio service connection
    // -------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when a bindService call from onStart or playTrack completes. It takes the service
        // from the binder, refreshes the controls, then reconciles playlists: if the service
        // already plays an equal playlist, this screen adopts the service's object so both share
        // the current index and state; if the service has no tracks, it receives this screen's
        // playlist. A pending auto-play request is then consumed once.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The reference read here may yield null; the checks below allow for that before
            // touching the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service paused on this screen's playlist gets the blinking elapsed time, the same
            // cue AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's playlist object keeps the current index and shuffle
                    // order shared, so the list highlight and playback agree.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so this screen's playlist
                    // becomes the one it plays.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A launch-time track is played only when the service is stopped, or paused on a
                // different playlist, so playback already running is not interrupted. For example,
                // with AutoPlayTrack 3 and the service paused on this same playlist, nothing is
                // started, yet the request is still cleared so it never fires later.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Shuffle and repeat icons are taken from stored preferences, so they are right even
            // when the service's playlist was adopted.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // -------------------------------------------------------------------------
    // Cache service connection
    // -------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Same pattern as the audio connection: takes the service from the binder, marks it bound,
        // selects the shared cache file, and passes this screen's own cache file name to
        // loadIfNotFound.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadIfNotFound("Audio501626_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache session depends on the service, so it is dropped together with the
            // connection.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // blinkOn starts false, so the first tick hides the elapsed time and the next shows it
        // again; stopTitleBlink and onStop force it back to visible so a stop never leaves the
        // time hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // -------------------------------------------------------------------------
    // Timer task for updating the seek bar progress and elapsed time
    // -------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        // Reads the playback position once per second and updates the seek bar and elapsed time.
        // It reschedules itself only while the service is playing, so pausing or stopping ends the
        // loop; refreshPlayerUi starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. ProgressBar clamps the -1
                    // handed to setProgress to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // -------------------------------------------------------------------------
    // Create a description of the track consisting of the title, album, artist,
    // and year if those are available; if the track has details, append its URL.
    // -------------------------------------------------------------------------

    private String describeTrack(AudioItem item) {
        // For example, title "Song" with no album, artist "A" and year "1999" gives "Song (A,
        // 1999)"; with only a year it gives "Song (1999)"; with none of the three it is just
        // "Song". The text is then placed into the listening_to string resource.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }
                // Remote items also carry their uri after the title, separated by a space, so a
                // shared message links to the stream or file.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else {
                // Without a title the uri alone is used, and no remote check is made.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // A null item or one with neither title nor uri ends up as listening_to formatted with an
        // empty string.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second permission step of setting a sound, reached after canWriteSettings passes. It records
     * the request, then checks storage write permission: if a rationale should be shown it prompts
     * first, otherwise it asks the system directly; either way onRequestPermissionsResult finishes
     * the job. With permission already granted it sets the sound at once.
     */
    private void setRingtoneWithPermission(int item, int position) {
        pendingRequestCode = item;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due, so the system request waits until the user accepts the prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionPrompt(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showPermissionPrompt uses this one listener for both buttons, so which
                        // tells them apart; only the positive button goes on to the system
                        // request.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio501626.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User choose not give permission, forget the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User choose not give permission, forget the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The sound code doubles as the request code, which is how onRequestPermissionsResult
            // knows which sound type to set.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    item);
            return;
        }
        // Maps the sound code to a RingtoneManager type; an unknown code sets nothing but the
        // pending request is still cleared below.
        switch (item) {
            case ringTone:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case notificationSound:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case alarmSound:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. It passes maxAge in
     * milliseconds; callers use 86,400,000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.action.LOAD",
                null,
                this,
                Audio501626_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501626_playlist.json");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Fills the dialog texts from an item and optional stream metadata; artist, album and year
        // are always cleared, so those sections stay hidden and only title, stream details and
        // description appear.
        String shoutcastInfo;
        // Empty metadata is detected by reference to TrackMetadata.empty(), which the error and
        // non-stream paths pass in.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song; for item "Radio X" and song "Tune" that is "Radio X", empty line, "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // These sections are hidden by onPrepareDialog because they are empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks when details are ready. It clears the task and item right away so
     * a late cancel of the progress dialog finds nothing to cancel, then posts the dialog swap to
     * the handler so it runs on the main thread.
     */
    private void showTuneIn(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Order matters: the progress dialog is removed before the info dialog is filled and
            // shown, and the scroll offset is reset so a new dialog starts at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showTuneIn = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates only the shuffle icon. SEQUENTIAL resets the drawable and uses the inactive tint;
     * SHUFFLE keeps the current drawable and uses the active tint.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the icon, stores the mode, and shows an
     * optional message; menu choices pass null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be a separate object or the same one adopted in
        // onServiceConnected.
        Playlist playingPlaylist = audioService != null? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service plays the very object just shuffled, or one already in the same
                // order, it is not shuffled a second time; with no screen playlist it is always
                // shuffled.
                if (playlist != null? !playingPlaylist.hasSameOrder(playlist) : true) {
                    playingPlaylist.shuffle();
                }
            }
        }
        setShuffleMode(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE; loadShuffleMode reads it back with valueOf.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Only non-empty messages reach the toast; the options menu passes null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The filter applied here with the chosen color is the one that remains on the icon.
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the screen playlist, updates the icon, stores the
     * enum name under REPEAT_MODE, and shows an optional message; the repeat button cycles through
     * modes with a message, the menu sets them without one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Both buttons share one click listener; the cancel listener covers back presses and taps
     * outside, which fire neither button.
     */
    private void showPermissionPrompt(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .setOnCancelListener(cancelListener)
                                        .create()
                                        .show();
    }

    /**
     * The pause button shows only when the service is playing and it plays this screen's playlist;
     * in every other case the play button shows, so playback of another playlist leaves this
     * screen offering play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        final boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the file behind the cache path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
     * non-null value passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission step of setting a sound, used when the app may not write system settings.
     * It records the request and prompts; accepting opens the system write-settings screen for
     * this package, and onActivityResult resumes the pending request when the user returns.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionPrompt(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The result comes back to onActivityResult with the
                                // write_settings request code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.r.n.b.musik.hip.hop");
                                intent.setData(uri);
                                startActivityForResult(intent, write_settings);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // User choose not give permission, forget the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User choose not give permission, forget the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping the current track
    protected void applyPlaylistToService(Playlist newPlaylist) {
        // Returns without change when the service is playing some other playlist that is neither
        // equal to the screen's nor the same as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service's playlist differs from the screen's, the track the service is
                // on must be located in the new list, because positions may have moved.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if its item matches the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by uri; for example a track at index 2 that moved
                    // to index 5 gives 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state travels with the list so the new rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the single toast is created on first use and reused.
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
     * A swatch of -1 means derive the active color from the toolbar_theme attribute; if that
     * attribute is missing, activeColor keeps its previous value. onCreate passes -1,
     * onToolbarSwatchReady passes the action bar text color.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resourceId));
                activeColor = swatchColor;
            }
        }
        else {
            activeColor = swatchColor;
        }
        // inactiveColor equals activeColor unless the theme lets ThemeUtils derive a separate
        // inactive shade from it.
        inactiveColor = activeColor;

        // The theme attribute is looked up again here because the branch above may not have looked
        // it up.
        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resourceId), activeColor);
        }

        // Transport buttons, title and both time labels take the active color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView elapsed = (TextView) findViewById(R.id.time_current);
        if (elapsed != null) {
            elapsed.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateModeIcons later re-tints them to
        // match the stored modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and stops: external storage
     * mounted, a playlist present, a valid item at the position, not a live stream, and telephony
     * for ringtones. When all pass, SetRingtoneService receives the item, the playlist folder and
     * the type, and answers with a RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // A live stream has no fixed file that could be used as a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without it.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio501626.this, SetRingtoneService.class);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // -------------------------------------------------------------------------
    // Play a track specified by index in the playlist
    // -------------------------------------------------------------------------

    private void playTrack(int trackIndex) {
        // The index is set on the screen playlist before that playlist is handed to the service,
        // so the service starts on the chosen track. Nothing is sent when the adapter has no item
        // at the index or no service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate, before any track can be played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The play action name comes from the service, and the intent names the service's
            // runtime class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null title view makes refreshPlayerUi set the title from the service's now-playing
            // text instead of keeping the old one.
            trackTitleView = null;
            // If the connection is not up, the same intent is used to bind, and onServiceConnected
            // refreshes the controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives "audio_event": the type word lowered and suffixed.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeLabel(int soundType) {
        int soundTypeDescription;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeDescription = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeDescription = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeDescription = R.string.alarm_sound;
                break;
            // Reached only for a type outside the three listed above.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeDescription);
    }

    /**
     * statusText is updated even when the view is missing, because later comparisons and the saved
     * state use it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A template
     * playlist with path, modes and owner class is published as the shared playlist before the
     * service starts, and the refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio501626_PlaylistManager.class);
        // Modes come from stored preferences, so the rebuilt list keeps the user's shuffle and
        // repeat choices.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501626/playlist_939981_647135_501626";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Published before startService, so the template is in place before the EXPAND intent is
        // sent.
        Audio501626_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501626_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501626_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501626_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501626_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501626_playlist.json");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, and then
     * consumes a pending auto-play request the same way onServiceConnected does.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the new playlist so the existing
        // adapter stays attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio501626));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // These are the activity's own preferences, separate from the shared audio preferences;
        // savePlayerState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int initialListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(initialListIndex);
            }
        }

        // Without both a playlist and a service the auto-play flags stay set, so
        // onServiceConnected can consume them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no auto-play request there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preference file that keeps PLAYLIST_MODE and REPEAT_MODE; any screen opening it
     * under the same name sees the same values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, with OFF as default. valueOf throws IllegalArgumentException
     * for a stored name that is not a constant, and never returns null, so the fallbacks below run
     * only when getAudioPreferences gives null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        // Fallback order: screen playlist, then service, then OFF.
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
     * Same scheme as loadRepeatMode with SEQUENTIAL as the default: a non-null preference object
     * always decides, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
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
     * Stores the first fully visible row as listIndex, which refreshAdapter scrolls back to, plus
     * the playlist's player state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True only when both objects exist and the service's playlist is the same as the one on
     * screen; most controls use this to decide whether to command the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level 23 (M) no runtime check exists, so writing settings counts as allowed; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    // -------------------------------------------------------------------------
    // Animate the refresh action while the playlist is being read. If the menu
    // item is not available yet, StartProgressWhenActionReady is set so that
    // the animation starts once the options menu has been created.
    // -------------------------------------------------------------------------

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            StartProgressWhenActionReady = false;
        }
        else {
            StartProgressWhenActionReady = true;
        }
    }

    /**
     * The seek bar is looked up if not cached; the elapsed time is reset even when no seek bar
     * exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The deferred flag is cleared even without a menu item, so a menu built later does not start
     * an animation for finished work.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears the request stored by startRefreshAnimation when the menu did not exist yet.
        StartProgressWhenActionReady = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service plays
     * this screen's playlist it enables seeking and, once prepared, shows duration and position
     * and restarts the progress loop; otherwise it shows the idle state with no track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is looked up afresh on every call, because onStop nulls it.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists yet, or the current text is the no_track message, so an error or
                    // custom text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String elapsedTime;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsedTime = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        elapsedTime = "0:00";
                    }
                    setCurrentTime(elapsedTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Restarts the once-per-second updater, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; only user drags seek, so setProgress
                // calls from the updater do not seek playback back to the shown position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Drags while another playlist plays move only the shown time, not the
                        // playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Idle state: no seek, zeroed times, the no_track title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Rows are redrawn so no row still looks like it is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the playlist file; the list is
     * published as the shared playlist first so the service reads this one.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.action.SAVE",
                null,
                this,
                Audio501626_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501626_playlist.json");
        // Completion is reported as PLAYLIST_SAVED or ERROR.
        Audio501626_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Started when the service pauses on this screen's playlist; the blinker toggles the elapsed
     * time view.
     */
    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility is forced back on because the blink may have stopped on its hidden phase; without
     * a cached time view nothing is stopped.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences rather than any playlist object.
     */
    private void updateModeIcons() {
        setShuffleMode(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id of each entry is the row position, which onContextItemSelected reads back as
        // the track index; the group id picks the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one the menu gets a
                // generic title.
                menu.add(onCreateTrackInfoItem, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without telephony, matching the check in
            // setItemAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(onCreateRingtoneItem, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(onCreateNotificationSoundItem, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(onCreateAlarmSoundItem, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(onCreateShareItem, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Trivial overridable member function overrides
    // -------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501626_activity_title);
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
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // The reachability check is made for the "material" variant through the shared static
        // checker.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // -------------------------------------------------------------------------
    // Overridden Activity methods
    // -------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // pending, it goes on to the storage permission step; otherwise the pending request is
        // dropped. The base class sees every result.
        if (requestCode == write_settings) {
            if (canWriteSettings()) {
                // Both pending values must be set; either one being -1 means no request to resume.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play gives this screen's playlist to the service and
     * starts its current index; prev and next go through the service only when it plays this
     * playlist, and otherwise just move the selection in the screen playlist without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, track index 0 is sent.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Moving the selection when the service plays something else only redraws the
                // rows.
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles against the stored mode: SEQUENTIAL becomes SHUFFLE, any other
                    // becomes SEQUENTIAL.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                    // step announced with a toast.
                    switch (loadRepeatMode()) {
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes to the base
        // class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // The track info group is handled in the else branch below; every other group runs
            // through this switch.
            if (groupId != onCreateTrackInfoItem) {
                switch (groupId) {

                    case onCreateRingtoneItem: {
                        if (ringtoneMenuEnabled) {
                            // Setting a sound takes up to two permission steps: system
                            // write-settings first, then storage write permission inside
                            // setRingtoneWithPermission.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(ringTone, trackIndex);
                                return true;
                            }
                            requestWriteSettings(ringTone, trackIndex);
                            return true;
                        }
                        break;
                    }

                    case onCreateNotificationSoundItem: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(notificationSound, trackIndex);
                                return true;
                            }
                            requestWriteSettings(notificationSound, trackIndex);
                            return true;
                        }
                        break;
                    }

                    case onCreateAlarmSoundItem: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(alarmSound, trackIndex);
                                return true;
                            }
                            requestWriteSettings(alarmSound, trackIndex);
                            return true;
                        }
                        break;
                    }

                    // Builds a plain-text share intent with the track description; the length
                    // check below falls back to naming the app.
                    case onCreateShareItem: {
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(trackIndex);
                                if (item1 != null) {
                                    String message = describeTrack(item1);
                                    // The fallback names the app through its label, looked up with
                                    // appLabelId.
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }

                    case onCreateDownloadUrisItem: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // PendingIntents whose intents differ only in extras count as the
                                // same, and with flags 0 an existing match is reused with its old
                                // extras, so distinct codes keep each track's extras.
                                int requestCode = IdGenerator.next();
                                Playlist playingPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                                if (playingPlaylist != null) {
                                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playingPlaylist.id);
                                }
                                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio501626_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                                }
                                // A nested PendingIntent that reloads the playlist file travels
                                // inside the play intent, so the player can restore the list when
                                // the download finishes.
                                Intent loadIntent = Audio501626_PlaylistManager.createLoadIntent(this, "Audio501626_playlist.json");
                                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // When the download completes the cache service can send this
                                // intent to start playback of the track at its index.
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service takes the call directly; otherwise the
                                    // same request goes to AudioCacheService as a DOWNLOAD intent
                                    // with AUTOPLAY set.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }

                    // Same download without an autoplay intent; unbound, AUTOPLAY is sent as
                    // false.
                    case onCreateDownloadOnlyUrisItem: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Cancelling needs a bound cache service; without one the event still counts
                    // as handled below.
                    case onCreateCancelDownloadItem: {
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }

                    // Both play entries start the track through playTrack, which also binds the
                    // service if needed.
                    case onCreatePlayItem:
                    case onCreatePlayOnlyItem: {
                        playTrack(trackIndex);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; otherwise nothing is sent.
                    case onCreatePauseItem: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }

                    case onCreateStopItem: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }

                    // Restarting the current track seeks the service to 0 and clears the cached
                    // position; for any other track only the cached position is cleared, which
                    // needs a bound cache service.
                    case onCreateRestartItem: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                // getUri looks the uri up by position in the screen playlist.
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                            // Returns true here only when an adapter exists; every break in this
                            // switch still ends at the return true below.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    case onCreateDeleteDownloadItem: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if (playlist != null) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                AudioItem item1 = playlist.getItem(trackIndex);
                if (item1 != null) {
                    item1.type.isLiveStream();
                    gettingTrackItem = item1;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Any id other than -1 counts as handled, even when the chosen action did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The sequence is: wire the controls, restore saved state, read the launch intent, then
        // choose a playlist source, and finally set up volume keys, ads and theming.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501626_activity_title);

        // The controls layout is inflated into the stub; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayButtons; the other buttons only need the click
        // listener.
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

        // The layout must contain the recycler view; it is used without a null check here and in
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet looked up.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean showingTuneIn;
        // Keys here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTuneIn = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTuneIn = showingTuneIn;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch still in progress counts as a showing dialog, so the playlist is
            // reloaded with a max age of 0.
            if (gettingTrackItem != null) {
                showingTuneIn = true;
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
            StartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            NeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTuneIn = false;
        }
        // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not replay the
        // launch track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off unless something sets it later.
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no second request is started; its
        // broadcast delivers the result.
        if (!Audio501626_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501626_track_types, R.array.Audio501626_track_files);
            if (playlistExpandable) {
                NeedRefreshAction = true;
                // On a fresh start this passes 86,400,000 ms, one day; with the track info dialog
                // being restored it passes 0.
                loadPlaylist(!showTuneIn && !showingTuneIn ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Fixed playlists are built synchronously from the four resource arrays and shown
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501626/playlist_939981_647135_501626";
                builder = builder.fromResources(this,
                        R.array.Audio501626_track_files,
                        R.array.Audio501626_track_titles,
                        R.array.Audio501626_track_descriptions,
                        R.array.Audio501626_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // Restored state already carries these flags; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio501626_track_types, R.array.Audio501626_track_files);
                NeedRefreshAction = playlistExpandable;
            }
            // Re-shows the spinner for an expansion that is still running.
            if (Audio501626_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored for later use.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes the tint colors come from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops the dialog from being shown
                        // again after recreation.
                        showTuneIn = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showTuneIn = false;
                    }
                }).create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate spinner shown while details load.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next showDialog
                        // builds a fresh one; with no task running, cancel leaves the state
                        // unchanged.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is pinned to the action bar with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; a deferred animation request is
        // honoured now that the item exists.
        if (NeedRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (StartProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's menu method with extra arguments returns the final result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending details fetch and drops the service reference; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unconsumed, including the shuffle entries, are passed to the base class at
        // the end.
        boolean consumed = false;
        switch (item.getItemId()) {

            // Always answers that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list, so
                // refreshAdapter can return to it.
                savePlayerState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.share: {
                // Text priority: the service's now-playing text when it is prepared, otherwise the
                // current item of the screen playlist, otherwise the app name.
                String nowPlayingText = "";
                // The service's text is used whenever it is prepared, even if it plays another
                // playlist; the no_track placeholder is skipped.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no prepared service, the text comes from describeTrack for the selected
                    // item.
                    nowPlayingText = describeTrack(playlist.getCurrentItem());
                }
                // The app name fallback ensures the share text is never empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle entries apply the mode without a toast message.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Sends stop even when the service plays another playlist.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            default:
                break;
        }

        // Unconsumed items go to the base class, which may handle navigation entries.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the screen goes into the background.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown. For the info dialog it fills each section, hiding
        // those with empty text; for the progress dialog it starts the fetch that ends in
        // showTuneIn.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while the dialog is meant to be showing and its view was
            // inflated.
            if (showTuneIn && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description each follow the same
                // pattern: heading, line and text are shown with the value, or all three are
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the new description's
                        // height is known; otherwise the saved offset could not be reached.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without an item there is nothing to fetch, and the progress dialog is removed in a
            // posted Runnable.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams query the stream for metadata unless this uri failed before; a
                // previously failed uri goes straight to the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTuneIn(item, metadata);
                            }
                            @Override
                            public void onError(String html, int code) {
                                // The failed uri is remembered so reopening the dialog does not
                                // query it again.
                                lastBadHtml = item.uri;
                                showTuneIn(item, TrackMetadata.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // No repeat query for a uri that failed before.
                    showTuneIn(item, TrackMetadata.empty());
                    return;
                }
                gettingTrackItem = item;
                // Asset and file items both report through this callback, which opens the dialog
                // with empty metadata, so it shows the item's title and description.
                DialogCallback listener = new DialogCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTuneIn(item, TrackMetadata.empty());
                    }
                };
                // Assets are opened from the playlist folder, or Playlist.ASSET_FOLDER when no
                // playlist exists.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String assetFile = item.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        // For example folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty
                        // or null folder gives just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened the fetch is dropped but the dialog still
                        // opens, posted, with empty metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTuneIn(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read by FileInfoTask from their uri.
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Reached only when there is no item to fetch.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries in the shuffle and repeat submenus against the stored
        // preferences each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF is the default, so any mode besides ONE_TRACK and ALL_TRACKS checks the off
                // entry.
                int itemId = R.id.repeat_mode_off;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:   itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed as request codes; a grant sets the
        // pending track as that sound, and a denial does nothing. Other codes go to the base
        // class.
        switch (requestCode) {
            case ringTone: {
                // An empty grantResults array, which the system can deliver when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case notificationSound: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case alarmSound: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed when returning to the screen.
        if (playlistExpandable) {
            AdManager.refresh();
            // An expanded but unsaved list is expanded again; a saved one is reloaded, with a
            // cached file up to one day old accepted.
            PlaylistStatus status = Audio501626_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms, the same one-day age used on a fresh start.
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks that a configuration change is keeping the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the keys that onCreate reads back; the fetched item is written only while a fetch
        // is in progress.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showTuneIn);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is kept.
        if (showTuneIn && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", StartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", NeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while the first is still pending;
        // onServiceConnected then refreshes the controls.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once and nulled on unregistering in onStop, so a
        // repeated onStart does not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date right away, even before the service connects.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on leaving unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio501626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the loop in doInBackground, and onPostExecute then redraws nothing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds for a connected or still-pending binding, and clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        if (blinker != null) {
            blinker.stop();
        }
        // The time view is made visible in case the blink stopped on its hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next onStart looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarTextColor) {
        // A swatch of -1 leaves the background unchanged; the action bar text color still sets the
        // control tints.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The action bar text color drives the active tint; -1 makes it come from the toolbar
        // theme.
        applyToolbarTheme(actionBarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Handles playlist manager results. A loaded or expanded list replaces the screen playlist,
     * keeps the stored shuffle and repeat modes, is handed to the service, and redraws the list; a
     * missing saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or plays the old screen playlist; false with no service, or when
                // it plays some other list.
                boolean isTrackInPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio501626_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // The shared playlist from the manager becomes this screen's playlist; stored
                    // modes override whatever it carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called before refreshAdapter so the service's current track is located in
                    // the new list before auto-play can start a track.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    // When the service was on the old screen list, it now plays the new one;
                    // isTrackInPlaylist true implies the service is non-null.
                    if (isTrackInPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isTrackInPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio501626_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isTrackInPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no shared playlist was available.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts carry a status to inspect; PLAYLIST_SAVED needs no action.
            if (!"com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.r.n.b.musik.hip.hop.Audio501626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Turns playback broadcasts into UI updates; each is ignored unless the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            // Broadcasts about another playlist would otherwise overwrite this screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                // The state string must name an AudioService.PlaybackState constant; valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is preparing: show its title, show pause, stop blinking and zero
                    // the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped: progress and buttons are reset, and the title is blanked unless it
                    // already shows no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlayerUi restarts the progress loop and sets the duration for the new
                    // track.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused: play is shown again and the elapsed time blinks until playback
                    // resumes or stops.
                    case Paused: {
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a real track text is replaced by
                // blank, matching what the Stopped case set.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads playlists and services through this field, so it must be set before
         * execute.
         */
        Audio501626 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread. Without a playlist or a bound cache service nothing
            // changes and the result is false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean online = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    // With a service, the track it is on counts as current only when it plays this
                    // screen's playlist; otherwise an empty item is compared, so no row counts as
                    // current.
                    boolean isTrackInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The loop stops early once the task is cancelled.
                    AudioItem currentItem = isTrackInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.containsEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A pinned entry whose storage or file is gone is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while online, and only for
                                // downloadable items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isTrackInPlaylist || !isCurrentTrack)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (isTrackInPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused, so the entry is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the pinned and downloaded checks run; no
                    // playback states are touched.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.containsEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A pinned entry whose file is still present needs no change.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(fromUri, false);
                                }
                                else {
                                    // Only DOWNLOADED entries are pinned or reset here; every
                                    // other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; rows are redrawn only when an entry changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
