/*
 * Drives an audio player screen: it lists the tracks of one playlist in a RecyclerView, shows
 * transport controls, a seek bar and shuffle and repeat indicators, and hands playback to a bound
 * AudioService. The playlist is either built directly from resource arrays or loaded and expanded
 * by Audio501635_PlaylistManager. That service answers through local broadcasts, which
 * PlaylistManagerReceiver turns into a new shared playlist object. onStart binds the audio service
 * and registers three receivers, and onStop undoes both and saves the playlist. Shuffle and repeat
 * choices live in shared preferences and are pushed to both the activity's playlist and the
 * service's. A per-track context menu offers track info dialogs, ringtone, notification and alarm
 * sounds behind permission prompts, sharing, and cache downloads.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons and also the item-click and
 * context-menu listener of PlaylistAdapter. refreshPlaylistView passes it three times to the
 * adapter's constructor, so row taps arrive in onItemClick and row long-presses in
 * onCreateItemContextMenu.
 */
public class Audio501635 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the analytics event name from the activity type, giving "audio" + "_event" =
     * "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase()
                + "_event";
    }

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means no autoplay. It is consumed once, by onServiceConnected or refreshPlaylistView, and
     * then reset to -1 so the track is not started again.
     */
    private int autoPlayTrack = -1;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper;

    static {
        navigationHelper = new AndromoActivity.ParentChecker();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * True when the playlist goes through Audio501635_PlaylistManager (load, expand, save) instead
     * of being built in place from resources. It is saved across recreation, and onRestart and
     * onStop act only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private static boolean sharedFlag = true;
    /**
     * The refresh menu item, or null before the options menu exists or when it was removed because
     * needsRefresh was false. startRefreshAnimation and stopRefreshAnimation expand and collapse
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * persisted as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * Records a refresh animation that was requested before refreshItem existed.
     * onCreateOptionsMenu replays it once the item is found, and either animation method clears
     * it.
     */
    private boolean startProgressOnReady;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * String resource id of the application label, used as fallback share text; it is looked up in
     * onCreate while still -1.
     */
    int shareSourceId = -1;
    /**
     * The playlist shown in the list. After onServiceConnected finds the service on an equivalent
     * list, this field points to the service's own object, so index and mode changes are seen by
     * both.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Scroll offset of the track info dialog's ScrollView. It is read from the live view when
     * state is saved, restored in onCreate, and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog. It is cleared when the info dialog is shown or the fetch fails, and saved
     * as "GettingTrackInfo" so a fetch in progress resumes after recreation.
     */
    AudioItem pendingItem;
    /**
     * Holds the html passed to a failed stream lookup. isNewHtml compares it with a live stream's
     * uri; when they are equal, dialog 3 skips the network lookup and shows the stream without
     * metadata. It is persisted under "LastBad7Html".
     */
    volatile String lastHtml;
    private boolean serviceBound = false;
    /**
     * The info* strings are the text of track info dialog 2. fillTrackInfo writes them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The metadata task currently running for pendingItem. Cancelling dialog 3 and onDestroy
     * cancel it with interruption.
     */
    MetadataTask pendingTask;
    /**
     * True while dialog 2 is open or about to open. OK and cancel clear it, and onPrepareDialog
     * fills dialog 2 only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoView;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainedConfig;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track waiting for a storage permission
     * or the write-settings screen; -1 means nothing is pending. Both are cleared on every outcome
     * so a later result cannot replay an old request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * activeColor tints the transport buttons and time labels, and the shuffle or repeat icon when
     * that mode is on; inactiveColor tints those icons when off. Both start at 0xdfffffff until
     * applyToolbarTheme derives them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True from the bindService call until onStop, so a second onStart before the connection
     * arrives does not bind twice. onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * All receivers here register with the local broadcast manager, so they only see intents
     * broadcast inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader serviceSession;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int swatchColor;
    private TextView titleView;
    /**
     * Created when the activity is constructed, so posted runnables run on the activity's UI
     * thread; metadata callbacks use it to show dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    private AudioCacheService cacheService;

    // Makes the current time label blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies the stored visibility and then flips it. Starting from false,
                // the first tick hides the label and sets true, and the next shows it again.
                // stopBlinking and onStop end on a visible label.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Applies a track as system sound type 1, 2 or 3 once WRITE_EXTERNAL_STORAGE is held. Without
     * it, the method stores the request, asks for the permission (first through a rationale dialog
     * when Android advises one) and returns. The answer arrives in onRequestPermissionsResult,
     * keyed by the same type number.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this,
                            android.Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE)) {
                // A positive answer requests the permission with the stored type as request code.
                // A negative answer or cancelling the dialog drops the pending request, so nothing
                // happens later.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public
                            final void onClick(
                                    DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions
                                                        (Audio501635
                                                                 .this,
                                                         new
                                                                 String[]{
                                                                 android
                                                                         .Manifest
                                                                         .permission
                                                                         .WRITE_EXTERNAL_STORAGE},
                                                         pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the sound type, which lets onRequestPermissionsResult's 1, 2
                // and 3 cases map back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions
                        (this,
                                new String[]{android
                                        .Manifest
                                        .permission
                                        .WRITE_EXTERNAL_STORAGE},
                                type);
            }
            return;
        }

        // The permission is already held, so the sound type is mapped to its RingtoneManager
        // constant and applied at once; any other type does nothing.
        switch (type) {
            case 1:
                applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is finished, so clear the stored values; onActivityResult checks them to
        // decide whether to resume.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a confirmation before sending the user to the system screen that grants this package
     * permission to modify system settings. The chosen type and track stay stored while that
     * screen is open. Request code 50 lets onActivityResult recognise the return and resume
     * through setAsSoundWithPermission. Declining or cancelling clears the stored request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public
                    final void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse(
                                        "package:com.r.n.b.musik.hip.hop"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager service to load the saved playlist file
     * "Audio501635_playlist.json", passing the given maximum age in milliseconds. The outcome
     * comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to
     * PlaylistManagerReceiver. onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000, and
     * onCreate passes 0 when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent svcIntent;
        svcIntent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.action.LOAD",
                null,
                this,
                Audio501635_PlaylistManager.class
        );
        svcIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501635_playlist.json"
        );
        svcIntent.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds
        );
        this.startService(svcIntent);
    }

    /**
     * Builds share text for an item: its title, then artist, album and year in parentheses, joined
     * by ", ", and the uri for remote items. For example title "Song", artist "A", no album and
     * year "1999" gives "Song (A, 1999)". Without a title the uri is used alone. The result is
     * always wrapped in the listening_to format string, with "" for a null item.
     */
    private String describeItem(AudioItem item) {
        String str = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.isRemote()) {
                    name += (name.length() > 0 ? " " : "") + item.uri;
                }
                str = name;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise it checks that the
     * file exists at the path the cache service maps the name to.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Gives newPlaylist to the audio service while keeping what is playing. When the service's
     * list differs from newPlaylist (isEqualTo) and is not the same playlist either (isSameAs), it
     * returns without touching the service. Otherwise it carries the current track over by index,
     * then by item and then by uri, and copies the player state. When the service has no list,
     * newPlaylist is handed over unchanged.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept unless it is -1 or no longer points at the
                    // item the service is playing. In that case the item is looked up in the new
                    // list, first as an item and then by uri, giving -1 when absent or when
                    // nothing is playing.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or one past the end is not applied, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so that saveListPosition and the
                // rows reflect the actual player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every place here that hands a playlist to the service also resets startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns playlist manager broadcasts into UI and service updates. LOADED and EXPANDED both
     * adopt the manager's current playlist, reapply the saved shuffle and repeat modes and sync
     * the service. LOADED also saves the list and refreshes the playback controls, while EXPANDED
     * stops the refresh animation. NOT_LOADED falls back to expanding from resources, and ERROR
     * stops the animation only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no list or is on a list isSameAs the old one, meaning the service should
                // follow the new list.
                boolean wasPlaying = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        wasPlaying = true;
                    } else {
                        wasPlaying = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                // Modes come from preferences so the user's latest choice overrides whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();


                newPlaylist = Audio501635_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the reloaded playlist back, now carrying the saved modes and the
                    // synced current index.
                    savePlaylist();

                    // Hands the list over even when syncPlaylists returned early, because the
                    // service was on this playlist or had none.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the time label starts blinking
                    // straight away instead of waiting for the next state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState =
                                audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as for a loaded list. There is no save here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean wasPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        wasPlaying = true;
                    } else {
                        wasPlaying = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                newPlaylist = Audio501635_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING
                // needs handling here, because it leaves the refresh animation running until
                // stopped.
                String statusCode = intent.getStringExtra(
                        "com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS"
                );
                if (statusCode != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the results of SetRingtoneService but takes no action on either the success or
     * the error broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service plays the same
     * playlist as this activity; broadcasts about any other list are dropped. It handles state
     * changes, position ticks, now-playing text and error messages, and it skips track changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateCode = intent.getStringExtra(
                        "com.r.n.b.musik.hip.hop.extra.STATE"
                );
                intent.getIntExtra(
                        "com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE",
                        0
                );
                // The state extra holds a PlaybackState constant name.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateCode);

                switch (newState) {
                    // A new track is loading: show its text and the pause button, and reset the
                    // position to 0 / "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(
                                    audioService.getNowPlayingText()
                            );
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi reads the duration and position now that the track is
                    // prepared and starts the one-second progress updater.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused: show the play button and make the elapsed time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar
                            );
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // A "no track" title is kept, but any other title is cleared once playback
                        // stops; for example a title "Song X" becomes "".
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(
                                                R.string.no_track
                                        )
                                )) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter basicAdapter =
                        recyclerView.getAdapter();
                if (basicAdapter != null) {
                    basicAdapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // The same value drives the bar and the label; the bar's maximum was set from
                    // getDuration in refreshPlaybackUi, so both use the service's position units.
                    int seekPosition = intent.getIntExtra(
                            "com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0
                    );
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                            TimeFormat.format(seekPosition)
                    );
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String newText = intent.getStringExtra(
                        "com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT"
                );
                // Empty text falls back to "no track". While the service is stopped, any text
                // other than that fallback clears the title, which matches the Stopped handling
                // above.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(
                                                R.string.no_track
                                        )
                                )) {
                            newText = "";
                        }
                    }
                }
                setTitleText(newText);
            } else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR"
                    .equals(action)) {
                // Errors replace the title with the service's message; a broadcast without a
                // message leaves the title alone.
                String errMsg = intent.getStringExtra(
                        "com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE"
                );
                if (errMsg != null) {
                    setTitleText(errMsg);
                }
            }
        }
    }

    /**
     * Registered nowhere in the code shown and does nothing on receipt.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist and the player in the background.
     * Pins or resets downloaded entries depending on whether their file still exists, starts
     * queued downloads, and keeps PLAYING, STREAMING and PAUSED states only on the service's
     * current item. It returns whether any entry changed so onPostExecute can redraw the list.
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio501635 owner;

        @Override
        protected
        final void onCancelled() {
        }

        @Override
        protected
        final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.cacheService != null) {
                // These two NetworkUtils checks gate every decision below: without the first, no
                // cached file counts as downloaded, and without the second, queued entries are not
                // started.
                boolean autoCache = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isAvailable();
                CacheItem.CacheState state;
                AudioCacheService b;

                if (owner.audioService != null) {
                    boolean samePlaylist =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;

                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so no row here matches it.
                    if (samePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int n = owner.playlist.size();
                    String uri;
                    AudioItem playlistItem;
                    AudioItem pendingItem;
                    CacheItem cacheItem;

                    // The loop checks for cancellation on every item so a cancelled sync stops
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            boolean playlistItemMatchesCurrentItem =
                                    playlistItem.isSameAs(currentItem);
                            if (owner.cacheService.containsEntry(uri)) {
                                cacheItem = owner.cacheService.getCacheItem(uri);
                                // A pinned entry keeps its pin only while caching is available and
                                // its file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean downloaded = autoCache &&
                                            owner.cacheFileExists(cacheItem.fileName);
                                    if (!downloaded) {
                                        owner.cacheService.setPinned(
                                                uri, false
                                        );
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = autoCache &&
                                            owner.cacheFileExists(cacheItem.fileName);
                                    if (downloaded) {
                                        owner.cacheService.setPinned(
                                                uri, true
                                        );
                                    } else {
                                        owner.cacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE
                                        );
                                    }
                                    changed = true;
                                }
                                // Reads the state from the cacheItem fetched above, so a status
                                // set earlier in this iteration may not show here.
                                state = cacheItem.state;
                                // Queued entries are downloaded only when the network check passes
                                // and the item is downloadable and not a live stream.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    pendingItem = playlistItem;
                                    if (pendingItem.isDownloadable()) {
                                        if (!pendingItem.type.isLiveStream())
                                            owner.cacheService
                                                    .download(
                                                            pendingItem.uri
                                                    );
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !playlistItemMatchesCurrentItem) {
                                        owner.cacheService
                                                .setStatus(
                                                        uri,
                                                        CacheItem.CacheState
                                                                .STOPPED
                                                );
                                        changed = true;
                                    }
                                }
                            }
                            // The row matching the service's current item is marked STREAMING or
                            // PLAYING while it plays and PAUSED while paused; a stopped player
                            // leaves its mark unchanged.
                            if (samePlaylist) {
                                if (playlistItemMatchesCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            b = owner.cacheService;
                                            b.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            b = owner.cacheService;
                                            b.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (owner.audioService.isPaused()) {
                                        b = owner.cacheService;
                                        b.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin and download reconciliation runs,
                    // because there is no current item to mark.
                    int n = owner.playlist.size();
                    String uri;
                    AudioItem playlistItem;
                    CacheItem cacheItem;

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (owner.cacheService.containsEntry(uri)) {
                                cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean downloaded = autoCache &&
                                            owner.cacheFileExists(cacheItem.fileName);
                                    if (downloaded) {
                                        // An intact pinned entry needs no change, and continuing
                                        // here also skips setting the changed flag.
                                        continue;
                                    }
                                    owner.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state !=
                                            CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean downloaded = autoCache &&
                                            owner.cacheFileExists(cacheItem.fileName);
                                    if (downloaded) {
                                        owner.cacheService.setPinned(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE
                                        );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheClient = owner.cacheService;
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected
        final void onPostExecute(Object o) {
            // A cancelled task does not redraw, and an unchanged cache needs no redraw either.
            boolean changed = (Boolean) o;

            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter basicAdapter =
                            owner.recyclerView.getAdapter();
                    if (basicAdapter != null) {
                        basicAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Posted when an asset cannot be opened: it closes the progress dialog and shows the info
     * dialog with the item's own fields and no metadata.
     */
    private class ShowTrackDialogTask implements Runnable {
        Audio501635 owner;
        AudioItem item;

        ShowTrackDialogTask(Audio501635 activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public void run() {
            owner.removeDialog(3);
            owner.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Posted when dialog 3 is prepared with no item to look up; it clears the fetch state and
     * removes the progress dialog.
     */
    private class TrackInfoErrorTask implements Runnable {
        Audio501635 owner;

        TrackInfoErrorTask(Audio501635 activity) {
            this.owner = activity;
        }

        @Override
        public void run() {
            owner.pendingTask = null;
            owner.pendingItem = null;
            owner.removeDialog(3);
        }
    }

    /**
     * Receives the result for assets and local or remote files. It passes TrackMetadata.empty()
     * whatever the TrackInfo holds, so the dialog shows the item's title and description without a
     * stream section.
     */
    private class TrackInfoCallback implements DialogCallback {
        Audio501635 activity;
        AudioItem audioItem;

        TrackInfoCallback(Audio501635 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            activity.showTrackInfo(audioItem, TrackMetadata.empty());
        }
    }

    /**
     * Receives the live stream lookup. On success the metadata is shown. On failure the html is
     * kept in lastHtml, which can make the next lookup for a matching uri skip the network, and
     * the stream is shown without metadata.
     */
    private class AudioItemListener implements StreamInfoTask.ResultListener {
        Audio501635 activity;
        AudioItem audioItem;

        AudioItemListener(Audio501635 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public void onError(final String html, int status) {
            activity.lastHtml = html;
            activity.showTrackInfo(audioItem, TrackMetadata.empty());
        }

        @Override
        public void onResult(final TrackMetadata r) {
            activity.showTrackInfo(audioItem, r);
        }
    }

    /**
     * Fills the info* fields that onPrepareDialog shows for dialog 2. Artist, album and year are
     * always set to empty, which keeps their rows hidden. A null result or TrackMetadata.empty()
     * gives the plain title and no stream section.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata r) {
        String shoutcast;
        // Compared by identity with the shared empty() instance, which the callbacks pass when
        // there is no metadata.
        if (r != null && r != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            // A song title is appended after a blank line; for example item "Radio" and song
            // "Track" give "Radio", an empty line, then "Track".
            if (r.getSongTitle().length() > 0) {
                infoTitle = item.title +
                        crlf + crlf +
                        r.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // Five lines joined by the line separator: online or offline status, current and
            // unique listeners, peak, maximum and bitrate. Any non-zero online value counts as
            // online.
            shoutcast = getString(r.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    crlf +
                    getString(R.string.metadata_current_listeners,
                            r.currentListeners, r.uniqueListeners) +
                    crlf +
                    getString(R.string.metadata_peak_listeners,
                            r.peakListeners) +
                    crlf +
                    getString(R.string.metadata_max_listeners,
                            r.maxListeners) +
                    crlf +
                    getString(R.string.metadata_bitrate,
                            r.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows dialog 2 for an item. The fetch fields are cleared at once, so state saved before the
     * post runs does not restart the lookup. The rest is posted to the UI handler because the
     * callers include task callbacks.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata r) {
        pendingTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed first. showingTrackInfo must be set before
                // showDialog(2), because onPrepareDialog fills dialog 2 only while that flag is
                // true.
                removeDialog(3);
                fillTrackInfo(item, r);
                infoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Returns true for a non-null value that differs from lastHtml; for example with lastHtml
     * null, any uri counts as new.
     */
    private boolean isNewHtml(final String html) {
        if (html == null) {
            return false;
        }

        if (html.equals(lastHtml)) {
            return false;
        }

        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is still stored, it continues through
     * setAsSoundWithPermission, which may still ask for storage access; otherwise the stored
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(
                            pendingRequestCode, pendingTrackIndex
                    );
                }
            } else {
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
     * The group id selects the action and the item id is the track's position in the playlist,
     * both set by onCreateItemContextMenu. An item id of -1 goes to the superclass. Every handled
     * group returns true, including one whose feature flag is off, because its break falls through
     * to the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 shows track info: it stores the item and shows progress dialog 3, whose
        // onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. With system settings
            // already writable they go straight to the storage permission check; otherwise the
            // user is first sent to the write-settings screen and the request resumes in
            // onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares a track's description as plain text. An empty description falls back to
                // the "listening to" text with the app label. A missing item or playlist shows an
                // error toast, and then nothing is shared.
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String description = describeItem(selected);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppLabels.getLabel(this, shareSourceId))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a track and plays it when the download ends. It builds an
            // AudioService PLAY intent carrying the track index, playlist id, manager prefix,
            // title and a PendingIntent that reloads the saved playlist. That intent is wrapped in
            // a PendingIntent with a fresh request code from IdGenerator, because PendingIntent
            // matching ignores extras and would otherwise reuse an earlier one. Live streams and
            // items that cannot be downloaded fall through to the final return.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable()
                            && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent(
                                "com.r.n.b.musik.hip.hop.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio501635_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio501635_PlaylistManager.createLoadIntent(
                                this, "Audio501635_playlist.json");
                        playIntent.putExtra(
                                "com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent that carries the uri, autoplay true and
                        // the play PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(selected.uri, false, true,
                                    service);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra(
                                    "com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT",
                                    service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Group 12 downloads only, with autoplay false, directly or through a started
            // AudioCacheService.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable()
                            && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                selected.uri);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
                                false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the request is
            // ignored.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop, but only when the row is the service's current track
            // on this same playlist. Auto-resume is switched off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                    return true;
                }
                break;
            // Group 18 restarts a track. The service's current track is sought to 0 and its cache
            // progress reset; any other track only has its cache progress reset, which needs the
            // cache service. The list is then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
                        if (basicAdapter != null) {
                            basicAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound cache service or a DELETE intent
            // to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                selected.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen and starts getting the playlist. It inflates the controls stub, wires the
     * buttons and list, restores dialog and refresh state, and reads the autoplay extra on a fresh
     * start. Then it either asks the manager to load an expandable playlist, builds a fixed one
     * from resource arrays, or waits for a manager job already running. It ends by loading the
     * content ad and applying toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub musicControls;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501635_activity_title);
        musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after the stub is inflated, so views from the controls layout
        // can be found.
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

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.
                indicator_shuffle
        );
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.
                indicator_repeat
        );
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppLabels.getLabelId(this);
        }

        // True when a track info dialog was showing or being prepared before recreation.
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when dialog 2 was open or an info lookup was in
        // progress, because the saved pending item means dialog 3 will be prepared again.
        if (savedInstanceState != null) {
            restoringTrackInfo =
                    savedInstanceState.getBoolean(
                            "ShowingTrackInfo"
                    );
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString(
                    "LastBad7Html"
            );
            pendingItem = (AudioItem) savedInstanceState.
                    getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.
                    getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.
                    getString("TrackInfoArtist");
            infoYear = savedInstanceState.
                    getString("TrackInfoYear");
            infoShoutcast =
                    savedInstanceState.
                            getString("TrackInfoShoutcast");
            infoDescription =
                    savedInstanceState.
                            getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressOnReady =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady"
                    );
            needsRefresh =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction"
                    );
            playlistExpandable =
                    savedInstanceState.getBoolean(
                            "PlaylistIsExpandable"
                    );
        } else {
            restoringTrackInfo = false;
        }

        Intent intent;
        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1
            );
            intent.getBooleanExtra(
                    "fromNotification", false
            );
        }

        refreshPending = false;
        // If the manager is already loading or expanding, no second job is started; its result
        // arrives through the receiver registered in onStart.
        boolean expanderWasRunning =
                Audio501635_PlaylistManager.isLoadingOrExpanding(this);

        if (!expanderWasRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio501635_track_types,
                    R.array.Audio501635_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms is passed as the maximum age; with track
                // info being restored, 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right here from the file, title, description
                // and type arrays, with the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501635/playlist_939981_647135_501635";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                        R.array.Audio501635_track_files,
                        R.array.Audio501635_track_titles,
                        R.array.Audio501635_track_descriptions,
                        R.array.Audio501635_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }

        } else {
            // On recreation the restored expandable and refresh flags are kept; only a fresh start
            // recomputes them from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio501635_track_types,
                        R.array.Audio501635_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio501635_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.
                contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context
                .WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 is 0xffffffff, which makes applyToolbarTheme derive the active colour from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dialog 2 shows track info from infoView and clears showingTrackInfo on OK or cancel. Dialog
     * 3 is an indeterminate progress dialog. Cancelling it cancels the running lookup and removes
     * the dialog, so the next showDialog(3) builds it fresh and onPrepareDialog starts a new
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog alertDialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null
                );
                builder = new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );

                alertDialog = builder.create();

                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                alertDialog = progressDialog;
                break;
            default:
                alertDialog = super.onCreateDialog(id);

                break;
        }

        return alertDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon; when sharing is off it is removed.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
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

        // Refresh stays only when needed. An animation requested before the menu existed is
        // started now that refreshItem can be found.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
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
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.
                id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its callbacks do not reach an activity that is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds text in this order: the service's now-playing text when it is prepared, plus
     * the uri of a remote current item; otherwise the playlist's current item through
     * describeItem; otherwise the app label. For example, now playing "Song" from remote uri u
     * gives the listening_to text for "Song", a space, then u.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String stateString = "";
                String nowPlayingText;

                if (audioService != null && audioService.isPrepared()) {
                    nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(
                                    getString(
                                            R.string.no_track
                                    )
                            )) {
                        stateString =
                                getString(
                                        R.string.listening_to,
                                        nowPlayingText
                                );
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (stateString.length() > 0) {
                            stateString += " ";
                        }
                        stateString += item.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        stateString =
                                describeItem(
                                        playlist.getCurrentItem()
                                );
                    }
                }

                if (stateString.length() == 0) {
                    stateString =
                            getString(
                                    R.string.listening_to,
                                    AppLabels.getLabel(this, shareSourceId)
                            );
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        stateString
                );
                startActivity(intent);
                handled = true;
                break;
            // Only shows a toast; it does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, because refreshPlaylistView scrolls
            // back to it when the result arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item also goes to the superclass and
            // the return value is whatever the superclass reports.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; without one
                // they fall through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Returns false only when neither this method nor the superclass handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list scroll position, player state and current track each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedConfig = false;
    }

    /**
     * Runs before each managed dialog is shown. For dialog 3 it starts the right metadata lookup
     * for pendingItem: a stream info request for live streams, an asset task for bundled files,
     * and a file task otherwise. For dialog 2 it fills infoView from the info* fields and hides
     * each empty section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item;
        TextView titleText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;

        switch (id) {
            case 3:
                item = pendingItem;
                if (item == null) {
                    // Posting defers removing dialog 3 until after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A live stream is looked up over the network unless its uri matches lastHtml,
                    // in which case it is shown at once without metadata.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        AudioItemListener listener = new AudioItemListener(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        TrackMetadata noResult = TrackMetadata.empty();
                        showTrackInfo(item, noResult);
                    }
                    break;
                }

                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    pendingTask = assetTask;
                    try {
                        String filepath;

                        filepath = item.uri;

                        // Assets live under the playlist's folder, or Playlist.ASSET_FOLDER when
                        // there is no playlist. For example folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3", while an empty folder uses "a.mp3" alone.
                        String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        String pathInFolder;
                        if (folder == null || "".equals(folder)) {
                            pathInFolder = filepath;
                        } else {
                            pathInFolder =
                                    folder + "/" + filepath;
                        }

                        AssetFileDescriptor fd;
                        AssetManager mgr;
                        mgr = Audio501635.this.getAssets();
                        fd = mgr.openFd(pathInFolder);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackDialogTask(this, item));
                        }
                    }
                } else {
                    FileInfoTask streamTask = new FileInfoTask(callback);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
                break;
            case 2:
                // Dialog 2 is filled only while it is meant to be visible and its view exists.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }
                titleText = (TextView) infoView.
                        findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the "track has no title" text.
                    titleText.setText((infoTitle != null &&
                            infoTitle.length() > 0) ? infoTitle :
                            getString(R.string.track_has_no_title)
                    );
                }
                artistHeading = infoView.
                        findViewById(R.id.artist_heading);
                artistLine = infoView.findViewById(R.id.artist_line);
                artistText = (TextView) infoView.
                        findViewById(R.id.artist_text);
                // Each section's heading, divider and text appear together only when its string is
                // non-empty. fillTrackInfo sets artist, album and year to "", so those rows stay
                // hidden for newly fetched info.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                albumHeading = infoView.findViewById(R.id.album_heading);
                albumLine = infoView.findViewById(R.id.album_line);
                albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                yearHeading = infoView.findViewById(R.id.year_heading);
                yearLine = infoView.findViewById(R.id.year_line);
                yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = infoView.findViewById(R.id.description_heading);
                descriptionLine = infoView.findViewById(R.id.description_line);
                descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll =
                                (ScrollView) infoView.findViewById(
                                        R.id.scrollview
                                );
                        if (scroll != null) {
                            // The saved scroll offset is applied in a post so that it runs after
                            // the new text has been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes saved in preferences,
     * with SEQUENTIAL and OFF as the defaults.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu submenu;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = submenu.findItem(
                            R.id.shuffle_mode_off);
                } else {
                    submenuItem = submenu.findItem(
                            R.id.shuffle_mode_on);
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        submenuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        submenuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from setAsSoundWithPermission. A granted permission
     * applies the stored track as that sound type, a refusal does nothing, and any other code goes
     * to the superclass. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults
                );
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status from the manager triggers a fresh
     * expansion, and SAVED reloads the file with the 86,400,000 ms maximum age; any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio501635_PlaylistManager
                            .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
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
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the mark.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog, pending lookup, refresh and status state that onCreate reads back.
     * The dialog scroll offset is taken from the live view only while dialog 2 is showing, and
     * otherwise is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressOnReady
        );
        outState.putBoolean("NeedRefreshAction",
                this.needsRefresh
        );
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable
        );
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service at most once per start, starting it with PLAYER_TYPE 0, and
     * registers the audio, ringtone and playlist receivers with the local broadcast manager.
     * onStop nulls each receiver, so the next start registers them again. refreshPlaybackUi runs
     * before the service is bound as well, showing the idle state until onServiceConnected calls
     * it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                intent =
                        new Intent(
                                "com.r.n.b.musik.hip.hop.audio.action.START",
                                null,
                                this,
                                AudioService.class
                        );
                intent.putExtra(
                        "com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE",
                        0
                );
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding.
     * Then the cache sync task is cancelled, the service unbound, the receivers unregistered and
     * blinking stopped with the label left visible. Cached title and seek bar views are dropped so
     * they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio501635_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * 0xffffffff (-1) means deriving the active colour as the contrast colour of the toolbar
     * theme's colorPrimary; any other value is used as given. If the theme has no toolbar theme
     * attribute, a -1 argument leaves activeColor unchanged, 0xdfffffff at first. The inactive
     * colour is then computed from colorPrimary and the active colour. Transport buttons and time
     * labels take the active colour, while the shuffle and repeat icons take the inactive one
     * until their update methods recolour them by mode.
     */
    private void applyToolbarTheme(int activeColor) {
        int darkerColor;
        if (activeColor == 0xffffffff) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                darkerColor = ThemeUtils.getAttrColor(ThemeUtils.obtainTheme(this, themeId), R.attr.colorPrimary);
                activeColor = ThemeUtils.getContrastColor(darkerColor);
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            darkerColor = ThemeUtils.getAttrColor(ThemeUtils.obtainTheme(this, themeId), R.attr.colorPrimary);
            inactiveColor =
                    ThemeUtils.getInactiveColor(darkerColor,
                            this.activeColor);
        }
        ImageView playButton;
        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =
                (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleText =
                (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevButton =
                (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton =
                (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon =
                (ImageView) findViewById(
                        R.id.indicator_shuffle
                );
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon =
                (ImageView) findViewById(
                        R.id.indicator_repeat
                );
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Colours the controls bar with the active swatch unless it is 0xffffffff, then passes the
     * inactive swatch to applyToolbarTheme as its active colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchActive, int swatchInactive) {
        if (swatchActive != 0xffffffff) {
            swatchColor = swatchActive;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(swatchInactive);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service is bound, there is a playlist, and the service's list isSameAs
     * it. Most controls check this before talking to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // System settings became a runtime permission at API 23 (M); before that, writing them
        // needs no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports no phone only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both buttons share one handler, which tells them apart by the which argument. Cancelling
     * with back or outside touch goes to the separate cancel handler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonHandler);
        builder.setNegativeButton(android.R.string.cancel, buttonHandler);
        builder.setOnCancelListener(cancelHandler);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setTitleText(String text) {
        // The stored text is what the handlers compare against "no track" and what
        // onSaveInstanceState persists.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist, the bar gets
     * the duration as its maximum and the current position (-1 becomes 0 and "0:00"). The title is
     * replaced by the now-playing text only when it is unset or "no track", and the one-second
     * updater starts while playing. Otherwise the bar is disabled and every label reset. The seek
     * bar is looked up again on each call.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null
                            || statusText.equals(
                            Audio501635.this.getString(
                                    R.string.no_track
                            )
                    )) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(
                                TimeFormat.format(duration)
                        );
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // The updater reschedules itself every 1000 ms while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar bar) {
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar bar) {
                            }

                            @Override
                            public final void onProgressChanged(
                                    SeekBar bar, int progress,
                                    boolean fromUser) {
                                // Only drags by the user seek, and only on this playlist; the
                                // elapsed label follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormat.format(
                                                    progress
                                            )
                                    );
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
                if (basicAdapter != null) {
                    basicAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View sender) {
        Intent intent;

        if (sender == null) {
            return;
        }

        switch (sender.getId()) {
            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist.
            case R.id.play:
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX",
                        currentTrack
                );
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE",
                        0
                );
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move the local selection and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        playlist.previous();

                        RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
                        if (basicAdapter != null) {
                            basicAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
                        if (basicAdapter != null) {
                            basicAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
                break;
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
            // mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode =
                        getSavedRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is on this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean display = false;
        if (show && isPlayingCurrentPlaylist()) {
            display = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (display) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (display) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The SAVE intent carries only the filename, so the playlist itself reaches the manager
     * through the static setCurrentPlaylist, set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.action.SAVE",
                null,
                this,
                Audio501635_PlaylistManager.class
        );
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501635_playlist.json"
        );
        Audio501635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends the item, its playlist folder and the RingtoneManager type to SetRingtoneService. That
     * requires mounted external storage, a valid index, an item that is not a live stream and, for
     * ringtones only, a device with phone service. Every failed check shows a toast instead.
     */
    private void applySound(int trackIndex, int ringtoneType) {
        AudioItem item = null;

        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeStr =
                                getRingtoneTypeLabel(ringtoneType);
                        String msg =
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeStr
                                );
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent;
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM",
                                    item
                            );
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder
                            );
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType
                            );
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            String ringtoneTypeStr = getRingtoneTypeLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeStr
            );
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names and throws for any
     * other type.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType
                );
        }
        return getString(res);
    }

    /**
     * Makes position the current index, takes the item from the adapter and, if the service is
     * bound, hands over this playlist and sends PLAY for that index. Clearing titleView forces the
     * next title update to look the view up again. When the service is not yet bound, the PLAY
     * intent is reused to bind, and onServiceConnected refreshes the controls; otherwise they are
     * refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter basicAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (basicAdapter != null) {
            item = basicAdapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX",
                    position
            );
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public
    final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry is the action code that onContextItemSelected switches on, and
     * the item id is the row position. The info entry is added only for a real item, and the
     * ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu,
                                              int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info
                    );
                } else {
                    contextMenu.setHeaderTitle(
                            R.string.audio_context_menu_title
                    );
                }
                if (ringtoneMenuEnabled) {
                    if (hasPhoneService()) {
                        contextMenu.add(1, position,
                                Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound
                    );
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, position,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound
                    );
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label has been found, because the blinker only changes that
        // view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second while it plays. It stops when the service or seek
     * bar is gone, and onStop clears seekBar, so the loop ends after the activity stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();

            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * On connecting, unwraps the service from the binder's serviceReference, refreshes the
     * controls and blinks when paused. Then it reconciles playlists: an empty service list gets
     * this one, and an equivalent list replaces this one so both share one object. Any autoplay
     * request runs only when the service is stopped, or paused on another playlist. Finally the
     * shuffle and repeat icons are redrawn from preferences.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName name, IBinder serviceBinder) {
                    audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
                    serviceBound = true;

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState =
                                audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        int serviceListLength = 0;
                        if (serviceList != null) {
                            serviceListLength = serviceList.size();
                        }
                        if (serviceListLength == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                        } else {
                            if (playlist.isSameAs(serviceList)) {
                                playlist = serviceList;
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        }
                        if (autoPlayTrack >= 0) {
                            boolean thisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                            if (audioService.isStopped() ||
                                    (audioService.isPaused() && !thisPlaylistPlaying)) {
                                playTrackAt(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            refreshPending = false;
                        } else if (refreshPending) {
                            playTrackAt(0);
                            refreshPending = false;
                        }
                    }
                    updateShuffleIndicator(
                            getSavedShuffleMode());
                    updateRepeatIndicator(
                            getSavedRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(final ComponentName name) {
                    // Only the bound flag is cleared; the audioService field keeps its last value.
                    serviceBound = false;
                }
            };

    /**
     * On connecting, keeps the cache service, selects the "audio_cache.dat" cache and loads
     * "Audio501635_cache.dat" if that entry set is not yet present.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        final ComponentName name,
                        final IBinder serviceBinder) {
                    cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
                    cacheBound = true;

                    cacheService.selectCache(
                            "audio_cache.dat"
                    );
                    cacheService.loadIfNotFound("Audio501635_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(final ComponentName name) {
                    cacheBound = false;
                    serviceSession = null;
                }
            };

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) in this activity's private
     * preferences, with the player state and current track. refreshPlaylistView scrolls back to
     * that row. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name()
                        );
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file separate from getPreferences, holding the shuffle and repeat modes
     * under "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.r.n.b.musik.hip.hop.AudioActivity",
                Context.MODE_PRIVATE
        );
        return prefs;
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL; Enum.valueOf throws for a name that is
     * not a constant. The playlist, service and SEQUENTIAL fallbacks apply only when preferences
     * are unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode ret = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String name = Playlist.ShuffleMode.SEQUENTIAL.name();
            String s = prefs.getString(key, name);
            ret = Playlist.ShuffleMode.valueOf(s);
        }

        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return ret;
    }

    /**
     * Same lookup as the shuffle mode, with "REPEAT_MODE" and OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode ret = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String name = Playlist.RepeatMode.OFF.name();
            String s = prefs.getString(key, name);
            ret = Playlist.RepeatMode.valueOf(s);
        }

        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }

        return ret;
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, and ONE_TRACK the repeat-one icon in
     * the active colour. ALL_TRACKS shows the plain icon; its colorPrimary filter is replaced by
     * the final setColorFilter, so it ends in the active colour too.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color = 0;
            switch (newMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatIcon.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.
                                    colorPrimary
                            )
                    );
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and this playlist, redraws the icon, persists it and shows
     * the message if one is given; menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String s = newMode.name();
                editor.putString(key, s);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it when turned on, and then on the service's list.
     * The service list is shuffled only when hasSameOrder reports a different order from this
     * playlist, so a list shared with the activity is not shuffled twice. The icon, preference and
     * toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);


        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive colour; SHUFFLE keeps the icon and
     * uses the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = 0;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // One Toast is reused, so quick repeated taps replace its text instead of stacking toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. It seeds the manager with
     * an empty playlist that carries the path, saved modes and owner class, then sends the
     * resource array ids and filename with save-after-expanding set. The refresh animation runs
     * until an EXPANDED or expansion ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501635.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio501635_PlaylistManager.class
        );

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio501635/playlist_939981_647135_501635";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode =
                getSavedShuffleMode();
        expander.repeatMode =
                getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Audio501635_PlaylistManager.setCurrentPlaylist(
                emptyPlaylist
        );
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501635_track_files
        );
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501635_track_titles
        );
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501635_track_descriptions
        );
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501635_track_types
        );
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501635_playlist.json"
        );
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressOnReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls to the saved row. With a bound service, a pending autoplay track, or track 0
     * when refreshPending is set, starts only if the service is stopped or paused on another
     * playlist. The autoplay request is cleared whether or not it played.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;

            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.
                    audio_list_row_audio501635);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(("listIndex"), 0
            );
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean thisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

}
