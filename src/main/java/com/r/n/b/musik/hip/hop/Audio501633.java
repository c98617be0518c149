/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with an
 * AudioCacheService handling downloads and cache state. The playlist is either built directly from
 * resource arrays or, when expandable, requested from the Audio501633_PlaylistManager service,
 * which answers with local broadcasts to PlaylistManagerReceiver. That receiver installs the new
 * playlist and hands it to the player service. onStart binds the player service and registers the
 * broadcast receivers, and onStop undoes both. Player broadcasts then update the seek bar, title,
 * play/pause buttons and the blinking time. Shuffle and repeat modes live in SharedPreferences and
 * are copied into the playlist, the service and the indicator buttons.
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
 * The activity listens to its own control buttons and to the playlist adapter's row clicks and row
 * context menus, so every user action comes back into this class. Most state sits in instance
 * fields that the lifecycle callbacks, service callbacks and broadcast receivers read and write on
 * the main thread.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class Audio501633 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // File name sent to the playlist manager in the save, load and expand intents, and in the
    // reload intent built for cache-and-play, so all of them work on the same stored playlist.
    private static final String PLAYLIST_FILENAME = "Audio501633_playlist.json";

    // Name of the shared preferences file opened by getAudioPreferences; it holds only the shuffle
    // and repeat modes, while list position and player state go to the activity's own
    // getPreferences store.
    private static final String PREFERENCES_BASE_NAME = "com.r.n.b.musik.hip.hop.AudioActivity";

    // PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK are written by savePlaybackState
    // into the activity's private preferences; refreshPlaylistAdapter reads back only the list
    // index to restore the scroll position.
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    // Keys for the persisted shuffle and repeat modes, stored as enum names and parsed back with
    // valueOf, so a renamed enum constant would make the stored value unreadable.
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Bundle keys written in onSaveInstanceState and read in onCreate, so track info dialogs, the
    // title line and refresh-progress state survive activity recreation.
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static final String ANALYTICS_EVENT_LABEL = "Audio";

    // Context menu group ids. Each row's menu item carries the action in its group id and the
    // track index in its item id, and onContextItemSelected switches on the group.
    // onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6.
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_CACHE_AND_PLAY = 11;
    private static final int MENU_CONTEXT_CACHE = 12;
    private static final int MENU_CONTEXT_CACHE_DISMISS = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_PLAY_CACHED = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_RESTART = 18;
    private static final int MENU_CONTEXT_DELETE_CACHED = 19;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;

    // Request code for the system write-settings screen started from
    // requestWriteSettingsPermission; onActivityResult matches on it before it continues the
    // ringtone flow.
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialog ids for showDialog. The progress dialog is shown first and onPrepareDialog starts the
    // metadata fetch; when the result arrives the progress dialog is removed and the track info
    // dialog is shown.
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    // One checker shared by all instances and created once in the static initializer;
    // isParentReachable asks it whether the parent screen can be reached.
    private static AndromoActivity.ParentChecker parentChecker;

    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    // Background pass that reconciles cache entries with the playlist, the files on disk and the
    // player's state. doInBackground returns whether any entry changed, and onPostExecute redraws
    // the list only in that case. It reads the playlist, cacheService, audioService and
    // recyclerView through owner.
    final class CacheSyncTask extends AsyncTask {
        Audio501633 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Set whenever a cache entry is changed, even when the new value matches the old one,
            // so the list is redrawn after any rewrite.
            boolean updatedAny = false;
            Playlist playlist = this.owner.playlist;
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // stays false.
            if (playlist != null && this.owner.cacheService != null) {
                boolean cacheUsable = NetworkUtils.isCacheAvailable();
                boolean connected = NetworkUtils.isAvailable();
                if (this.owner.audioService != null) {
                    // servicePlaying is true when the service holds this same playlist. When it is
                    // false, every check below that needs the current item also needs
                    // servicePlaying, so no row is treated as the playing one whatever isSameAs
                    // returns for the empty item.
                    boolean servicePlaying = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentTrack = servicePlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop stops
                    // the pass between items instead of after the whole list.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItem = item.isSameAs(currentTrack);
                            if (this.owner.cacheService.containsEntry(fromUri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(fromUri);
                                // A pinned entry stays pinned only while the cache is usable and
                                // its file name is non-empty and names an existing file under
                                // getCachePath; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!cacheUsable || this.owner.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setPinned(fromUri, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setPinned(fromUri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When the device is connected, a QUEUED entry starts downloading,
                                // but only for items that can be downloaded and are not live
                                // streams. While offline it stays queued for a later pass.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!servicePlaying || !currentItem)) {
                                    this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updatedAny = true;
                                }
                            }
                            // The current track's entry gets the live state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. Any other
                            // state leaves the entry unchanged through the continue.
                            if (servicePlaying && currentItem) {
                                CacheItem.CacheState cacheState;
                                if (this.owner.audioService.isPlaying()) {
                                    cacheState = this.owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (this.owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                this.owner.cacheService.setStatus(fromUri, cacheState);
                                updatedAny = true;
                            }
                        }
                    }

                } else { // no player service
                    int size = this.owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.owner.cacheService.containsEntry(fromUri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!cacheUsable || this.owner.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setPinned(fromUri, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setPinned(fromUri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.cacheService;
            }
            // AsyncTask is used raw here, so the result is boxed as an Object and unboxed again in
            // onPostExecute.
            return new Boolean(updatedAny);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean isCompleted = ((Boolean) obj).booleanValue();
            if (!isCancelled() && isCompleted && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // -1 means the label id has not been looked up yet; onCreate fills it once, and the share
    // actions use it for the app-name fallback text.
    int appLabelId = -1;

    // Request codes for the storage permission. They also select the sound kind:
    // requestStorageForRingtone and onRequestPermissionsResult map 1, 2 and 3 to ringtone types 1,
    // 2 and 4 for startSetRingtoneService.
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    // The action and track index waiting for a permission answer, kept across the permission
    // dialogs and the write-settings screen. -1 means nothing is pending, and every outcome path
    // resets both fields to -1.
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    // Refreshed from PodcastPreferences at every onStart.
    private PlayerType sourceType = PlayerType.STREAM;
    private Toast toast = null;

    // Start values for the control tint and the inactive indicator tint; applyToolbarTheme
    // replaces them once the theme or toolbar swatch is known.
    private int themeColor = -536870913;
    private int accentTint = -536870913;

    // serviceBinding is set before bindService and serviceBound when the connection arrives.
    // onStart binds only when both are false, so a bind already in progress is not repeated.
    // onStop unbinds when either is set and clears both.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Flags that decide which context menu actions are offered and acted on. onCreateOptionsMenu
    // reads showShuffleAction to decide whether the share item stays in the options menu.
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShuffleAction = true;

    // Created during construction on the main thread, so runnables posted to it from task
    // callbacks run on the UI thread, where dialogs and views may be touched.
    private final Handler handler = new Handler();

    // Set to true when the framework asks for a non-configuration instance, which happens during
    // recreation such as rotation, and cleared again in onPause.
    private boolean retainedInstance;
    private ImageButton pauseButton;
    private ImageButton playButton;
    // Toolbar swatch color also painted behind the music controls in onToolbarSwatchReady.
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    // Reconciliation task held so onStop can cancel it and drop the reference.
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The refresh item kept from onCreateOptionsMenu, or null when the action was removed or the
    // menu does not exist yet. progressPending records a progress request made while it was null
    // so the menu can replay it later.
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    // needRefreshAction keeps the refresh item in the options menu; playlistExpandable says the
    // playlist comes from the playlist manager rather than being built in place. Both are saved in
    // the bundle.
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    // Screen rotation read once in onCreate; -1 until then.
    private int displayRotation = -1;

    // Player service taken from the binder in onServiceConnected. It is null until the first
    // connection and is cleared again in onDestroy, so every use checks for null.
    private AudioService audioService;

    private boolean cacheBound;

    private AudioCacheService cacheService;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver serviceReceiver;
    // blinkVisible is the visibility the next blink tick applies. Each tick shows or hides the
    // current-time text and flips the flag, which makes the time flash while playback is paused.
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio501633.this.currentTimeView != null) {
                Audio501633.this.currentTimeView.setVisibility(Audio501633.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio501633.this.blinkVisible = !Audio501633.this.blinkVisible;
            }
        }
    });

    // Track index from the launching intent to start playing automatically, or -1 for none. It is
    // used once, by onServiceConnected or refreshPlaylistAdapter, whichever first has both a
    // playlist and a service, and then reset to -1.
    private int autoPlayTrack = -1;

    // Scroll offset of the track info dialog, saved in the bundle and reapplied after the dialog
    // is prepared, so a recreated dialog opens where the user left it.
    int trackInfoScrollY;

    private ServiceConnection playerConnectionListener = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio501633.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio501633.this.serviceBound = true;
            // The UI is refreshed before the blink check because refreshPlayerUi resets the seek
            // bar and title from the service's current state.
            Audio501633.this.refreshPlayerUi();
            if (Audio501633.this.audioService != null && Audio501633.this.isServicePlayingPlaylist() &&
                    Audio501633.this.audioService.getState() == AudioService.PlaybackState.Paused &&
                    Audio501633.this.blinker != null) {
                Audio501633.this.blinker.start();
            }
            if (Audio501633.this.playlist != null && Audio501633.this.audioService != null) {
                Playlist serviceList = Audio501633.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio501633.this.playlist.isSameAs(serviceList)) {
                        Audio501633.this.playlist = serviceList;
                        // Every handover of a playlist to the service also resets startIndex to 0
                        // and turns auto-resume off; the other handover points in this class
                        // follow the same pattern.
                        Audio501633.this.audioService.startIndex = 0;
                        Audio501633.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio501633.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio501633.this.audioService.setPlaylist(Audio501633.this.playlist);
                    Audio501633.this.audioService.startIndex = 0;
                    Audio501633.this.audioService.setAutoResume(false);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. A service paused on this playlist keeps its position. For example,
                // with autoPlayTrack 3 and the service paused on this playlist, nothing plays and
                // the request is simply dropped.
                if (Audio501633.this.autoPlayTrack >= 0) {
                    boolean sameAsService = Audio501633.this.playlist.isSameAs(Audio501633.this.audioService.getPlaylist());
                    if (Audio501633.this.audioService.isStopped() || (Audio501633.this.audioService.isPaused() && !sameAsService)) {
                        Audio501633.this.playTrack(Audio501633.this.autoPlayTrack);
                    }
                    Audio501633.this.autoPlayTrack = -1;
                    Audio501633.this.pendingRefresh = false;
                } else if (Audio501633.this.pendingRefresh) {
                    Audio501633.this.playTrack(0);
                    Audio501633.this.pendingRefresh = false;
                }
            }
            // Indicators are redrawn here because the modes read back now may differ from what was
            // shown before the service was available.
            Audio501633.this.updateShuffleIndicator(Audio501633.this.getShuffleMode());
            Audio501633.this.updateRepeatIndicator(Audio501633.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio501633.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnectionListener = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio501633.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio501633.this.cacheBound = true;
            Audio501633.this.cacheService.selectCache("audio_cache.dat");
            Audio501633.this.cacheService.loadIfNotFound("Audio501633_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio501633.this.cacheBound = false;
            Audio501633.this.playerHolder = null;
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    // Moves the seek bar and time text to the service's position, then reposts itself every 1000
    // ms while the service is playing. The chain ends on its own once playback stops, and
    // refreshPlayerUi starts it again. A position of -1 shows "0:00".
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio501633.this.audioService != null && Audio501633.this.seekBar != null) {
                int currentPosition = Audio501633.this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    Audio501633.this.seekBar.setProgress(currentPosition);
                    Audio501633.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    Audio501633.this.seekBar.setProgress(currentPosition);
                    Audio501633.this.setCurrentTimeText("0:00");
                }
                if (Audio501633.this.audioService.isPlaying()) {
                    Audio501633.this.seekBar.postDelayed(Audio501633.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Applies the player service's broadcasts to the controls, but only while the service holds
    // this activity's playlist; broadcasts about any other playlist are ignored.
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if (Audio501633.this.isServicePlayingPlaylist()) {
                if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                    intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    // The state extra carries an enum constant name, so a missing or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A track about to start shows the pause button, stops the blink and
                        // resets position to zero before any real position arrives.
                        case Preparing:
                            if (Audio501633.this.audioService != null) {
                                setTrackTitle(Audio501633.this.audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (Audio501633.this.seekBar != null) {
                                Audio501633.this.seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again before being
                            // reset.
                            if (Audio501633.this.seekBar == null) {
                                Audio501633.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (Audio501633.this.seekBar != null) {
                                Audio501633.this.seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // On stop the title is cleared, except when it already shows the "no
                            // track" text, which is kept.
                            if (Audio501633.this.statusText != null &&
                                    !Audio501633.this.statusText.equals(Audio501633.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused shows the play button and starts the blinking time, which stays
                        // on until a Preparing, Stopped or Playing state calls stopTimeBlink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (Audio501633.this.blinker != null) {
                                Audio501633.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows show the current track's
                    // state.
                    adapter = Audio501633.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio501633.this.seekBar != null) {
                        // The seek position is in the same units as the service's
                        // getCurrentPosition, which is also what the seek bar's max and progress
                        // use.
                        int seekPosition = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                        Audio501633.this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the "no track" text. A non-empty text is
                    // replaced by an empty title when the service is stopped and the title shows
                    // something other than "no track".
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio501633.this.getString(R.string.no_track);
                    } else if (Audio501633.this.audioService != null &&
                            Audio501633.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio501633.this.statusText != null &&
                            !Audio501633.this.statusText.equals(Audio501633.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title line; a broadcast without a message changes
                    // nothing.
                    String errorString = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * Receives the playlist manager's results. Loaded and expanded playlists are installed
         * with the modes saved in preferences, synced to the service and shown. A missing saved
         * copy triggers an expansion, and an expansion failure ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and holds no playlist or the same
                // one, so it is never switched away from another playlist it is playing.
                if (Audio501633.this.audioService == null || (Audio501633.this.audioService.getPlaylist() != null &&
                        !Audio501633.this.audioService.getPlaylist().isSameAs(Audio501633.this.playlist))) {
                    updateService = false;
                }

                // Modes are read before the new playlist is installed and written back onto it, so
                // the user's saved shuffle and repeat settings win over whatever the loaded
                // playlist carries.
                repeatMode = Audio501633.this.getRepeatMode();
                shuffleMode = Audio501633.this.getShuffleMode();
                newPlaylist = Audio501633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio501633.this.playlist = newPlaylist;
                    Audio501633.this.playlist.repeatMode = repeatMode;
                    Audio501633.this.playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist moves the service's current-track index onto the new
                    // object before it is handed over, so the playing row stays highlighted.
                    Audio501633.this.syncWithServicePlaylist(Audio501633.this.playlist);
                    Audio501633.this.refreshPlaylistAdapter();
                    Audio501633.this.updateShuffleIndicator(Audio501633.this.getShuffleMode());
                    Audio501633.this.updateRepeatIndicator(Audio501633.this.getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    Audio501633.this.savePlaylist();
                    if (updateService) {
                        Audio501633.this.audioService.setPlaylist(Audio501633.this.playlist);
                        Audio501633.this.audioService.startIndex = 0;
                    }

                    Audio501633.this.refreshPlayerUi();
                    if (Audio501633.this.audioService != null && Audio501633.this.isServicePlayingPlaylist() &&
                            Audio501633.this.audioService.getState() == AudioService.PlaybackState.Paused &&
                            Audio501633.this.blinker != null) {
                        Audio501633.this.blinker.start();
                    }
                }

            } else if ("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays by an
                // expansion.
                Audio501633.this.expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case without an explicit save, since
                // expandPlaylist asked the manager to save after expanding. The refresh progress
                // is hidden here whether or not a playlist arrived.
                if (Audio501633.this.audioService == null || (Audio501633.this.audioService.getPlaylist() != null &&
                        !Audio501633.this.audioService.getPlaylist().isSameAs(Audio501633.this.playlist))) {
                    updateService = false;
                }

                repeatMode = Audio501633.this.getRepeatMode();
                shuffleMode = Audio501633.this.getShuffleMode();
                newPlaylist = Audio501633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio501633.this.playlist = newPlaylist;
                    Audio501633.this.playlist.repeatMode = repeatMode;
                    Audio501633.this.playlist.shuffleMode = shuffleMode;
                    Audio501633.this.syncWithServicePlaylist(Audio501633.this.playlist);
                    Audio501633.this.refreshPlaylistAdapter();
                    Audio501633.this.updateShuffleIndicator(Audio501633.this.getShuffleMode());
                    Audio501633.this.updateRepeatIndicator(Audio501633.this.getRepeatMode());
                    if (updateService) {
                        Audio501633.this.audioService.setPlaylist(Audio501633.this.playlist);
                        Audio501633.this.audioService.startIndex = 0;
                    }
                }

                Audio501633.this.hideRefreshMenuItem();
            } else if ("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, so an unknown name makes valueOf
                // throw. Only an expansion failure needs UI work, ending the refresh progress;
                // save and load failures are ignored.
                String status = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio501633.this.hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean hasPendingTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501633_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The inflated id is set to View.NO_ID so the inflated layout keeps its own id;
            // onToolbarSwatchReady finds the controls by R.id.music_controls. If inflation returns
            // null the stub is set to GONE.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        // The recycler view is required: it and its adapter are used without null checks here and
        // in several later methods.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }

        // After recreation the dialog state, title text and refresh flags come back from the
        // bundle. A restored pendingTrackItem means a track info fetch was running when the
        // activity was destroyed.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.lastBadHtml = bundle.getString(BUNDLE_LAST_BAD_HTML);
            this.pendingTrackItem = (AudioItem) bundle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            hasPendingTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressPending = bundle.getBoolean(BUNDLE_PROGRESS_PENDING);
            this.needRefreshAction = bundle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            hasPendingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation such as rotation does
        // not start the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.pendingRefresh = false;
        if (!Audio501633_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501633_track_types, R.array.Audio501633_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A cached playlist may be up to one day old (86400000 ms = 24 × 60 × 60 × 1000)
                // before the manager treats it as stale. When a track info dialog is showing or
                // pending, the age limit passed is 0 instead.
                if (showingTrackInfo || hasPendingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }

                loadPlaylist(maxAge);
            } else {
                // Playlists that cannot be expanded are built in place from the four resource
                // arrays, with the saved modes, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio501633/playlist_939981_647135_501633";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio501633_track_files, R.array.Audio501633_track_titles,
                        R.array.Audio501633_track_descriptions, R.array.Audio501633_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A manager job is already in flight, so only the refresh flags are recomputed on a
            // fresh launch and the progress indicator is shown if that job is an expansion.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501633_track_types, R.array.Audio501633_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio501633_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the colors from the toolbar theme until the swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // When an expandable activity returns from the background, it picks up work the manager
    // finished meanwhile. An EXPANDED status triggers a new expansion; a SAVED status reloads with
    // the one-day age limit. Any other status changes nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501633_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View scrollView;
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        bundle.putString(BUNDLE_LAST_BAD_HTML, this.lastBadHtml);
        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        bundle.putString(BUNDLE_TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(BUNDLE_PROGRESS_PENDING, this.progressPending);
        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(BUNDLE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is not
            // running.
            bindService(serviceIntent, this.playerConnectionListener, 1);
        }
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio501633_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnectionListener);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501633_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_LABEL;
    }

    // Produces "audio_event" from the lower-cased label.
    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT_LABEL.toLowerCase() + "_event";
    }

    // Maps ringtone type 1, 2 or 4 to its display name for toast messages; any other value throws.
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Last text given to setTrackTitle. It is saved across recreation and compared with the "no
    // track" text to decide whether the title may be replaced.
    private String statusText;

    // Colors the controls. swatchColor -1 means the color comes from the toolbar theme's primary
    // color; if that theme attribute is missing, the previous themeColor stays. accentTint is the
    // theme's inactive color for themeColor, or themeColor itself when there is no theme. Buttons
    // and time texts use themeColor; the shuffle and repeat indicators start with accentTint.
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                this.themeColor = swatchColor;
            }

        } else {
            this.themeColor = swatchColor;
        }

        this.accentTint = this.themeColor;
        int accentThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            this.accentTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, accentThemeId), this.themeColor);
        }

        ImageView playCtl = (ImageView) findViewById(R.id.play);
        if (playCtl != null) {
            playCtl.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseCtl = (ImageView) findViewById(R.id.pause);
        if (pauseCtl != null) {
            pauseCtl.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleCtl = (TextView) findViewById(R.id.track_title);
        if (titleCtl != null) {
            titleCtl.setTextColor(this.themeColor);
        }

        TextView timeCtl = (TextView) findViewById(R.id.time_current);
        if (timeCtl != null) {
            timeCtl.setTextColor(this.themeColor);
        }

        ImageView prevCtl = (ImageView) findViewById(R.id.prev);
        if (prevCtl != null) {
            prevCtl.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextCtl = (ImageView) findViewById(R.id.next);
        if (nextCtl != null) {
            nextCtl.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleCtl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleCtl != null) {
            shuffleCtl.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatCtl = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatCtl != null) {
            repeatCtl.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalCtl = (TextView) findViewById(R.id.time_total);
        if (timeTotalCtl != null) {
            timeTotalCtl.setTextColor(this.themeColor);
        }
    }

    // The view is looked up once and cached; a missing view leaves the text unset.
    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    // statusText is updated even when the title view is missing, so the text is still saved in the
    // bundle and used by later comparisons.
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    private void stopTimeBlink() {
        // Restores the time text to visible so stopping the blink in its hidden phase does not
        // leave the time blank.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Rebuilds the player controls from the service. When the service holds this playlist, the
    // seek bar is enabled and, once the track is prepared, sized to the duration and set to the
    // current position, and the progress updater starts if the track is playing. Otherwise
    // everything resets to "0:00" and "no track". Nothing happens when the seek bar is missing.
    private void refreshPlayerUi() {
        String timeText;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view
                    // was cached or the title is unset or "no track", so an error message already
                    // on screen is kept.
                    if (this.titleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormat.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. A drag seeks the service only if it
                // still holds this playlist at drag time, while the time text follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio501633.this.audioService != null) {
                            if (Audio501633.this.isServicePlayingPlaylist()) {
                                Audio501633.this.audioService.seekTo(progress);
                            }

                            Audio501633.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service holds the same playlist as this screen, whether it is playing,
        // paused or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Nothing is changed when the service's playlist is equal to the current one. A
                // service playlist that is neither equal to the current one nor the same as the
                // new one ends the sync here, leaving the service untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is used when it points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an object and then by URI. -1 is kept when it is not found, and the new
                    // playlist's index is then left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new playlist takes over the service's player state, so saved state and row
                // display match what is actually playing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    // Second step of setting a sound, after write settings are granted. ringtoneType is a request
    // code (1 ringtone, 2 notification, 3 alarm). Without storage permission it shows a rationale
    // dialog or requests the permission directly, and onRequestPermissionsResult finishes the job.
    // With permission it starts the service at once.
    private void requestStorageForRingtone(int ringtoneType, int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Only
                        // the positive button keeps the pending request alive and asks the system
                        // for the permission.
                        switch (which) {
                            case -2:
                                Audio501633.this.pendingRequestCode = -1;
                                Audio501633.this.pendingRequestIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio501633.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio501633.this.pendingRequestCode);
                                return;
                            default:
                                Audio501633.this.pendingRequestCode = -1;
                                Audio501633.this.pendingRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio501633.this.pendingRequestCode = -1;
                        Audio501633.this.pendingRequestIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        // Converts request code to ringtone type: 1 to 1, 2 to 2, 3 to 4. The pending fields are
        // cleared once the service has been started.
        switch (ringtoneType) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                startSetRingtoneService(trackIndex, 1);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                startSetRingtoneService(trackIndex, 2);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                startSetRingtoneService(trackIndex, 4);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRequestIndex, 1);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRequestIndex, 2);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // First step of setting a sound on devices that gate system settings. The positive button
    // opens the system write-settings screen for this package, and the pending fields stay set
    // until onActivityResult comes back with WRITE_SETTINGS_REQUEST.
    private void requestWriteSettingsPermission(int requestCode, int fileIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = fileIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio501633.this.pendingRequestCode = -1;
                        Audio501633.this.pendingRequestIndex = -1;
                        return;
                    case -1:
                        Intent manageWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageWriteSettingsIntent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                        Audio501633.this.startActivityForResult(manageWriteSettingsIntent, WRITE_SETTINGS_REQUEST);
                        return;
                    default:
                        Audio501633.this.pendingRequestCode = -1;
                        Audio501633.this.pendingRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio501633.this.pendingRequestCode = -1;
                Audio501633.this.pendingRequestIndex = -1;
            }
        });
    }

    // Below Android M no runtime check is made and true is returned; from M on,
    // Settings.System.canWrite decides.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the permission is now granted and a request is
        // pending, the flow continues to the storage check; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    requestStorageForRingtone(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
    // telephony when ringtone type 1 is asked for. Each failure shows its own toast. On success it
    // passes the item, the playlist folder and the type to SetRingtoneService.
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                getRingtoneTypeName(ringtoneType)
        }), Toast.LENGTH_LONG).show();
    }

    // True for a non-null URL that differs from the last one whose stream page failed, so a URL
    // known to fail is not fetched again.
    private boolean isLastBadHtmlChanged(String link) {
        return link != null && !link.equals(this.lastBadHtml);
    }

    // Builds share text. Title, then artist, album and year in parentheses, then the URI for
    // remote items, all wrapped in the "listening to" string. For example title "Song", artist "A"
    // and year "1999" with no album gives "Song (A, 1999)". Without a title the URI is used alone;
    // a null item gives an empty inner text.
    private String buildNowPlayingText(AudioItem audioItem) {
        String formattedString = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                formattedString = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    formattedString = formattedString + " (";
                    if (hasArtist) {
                        formattedString = formattedString + artist;
                        if (hasAlbum) {
                            formattedString = formattedString + ", " + album;
                        }
                        if (hasYear) {
                            formattedString = formattedString + ", " + year;
                        }
                    } else if (hasAlbum) {
                        formattedString = formattedString + album;
                        if (hasYear) {
                            formattedString = formattedString + ", " + year;
                        }
                    } else if (hasYear) {
                        formattedString = formattedString + year;
                    }

                    formattedString = formattedString + ")";
                }

                if (audioItem.isRemote()) {
                    if (formattedString.length() > 0) {
                        formattedString = formattedString + " ";
                    }

                    formattedString = formattedString + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                formattedString = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, new Object[]{formattedString});
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static setCurrentPlaylist before the
        // service starts, because the save request carries only the file name.
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.action.SAVE", null, this, Audio501633_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio501633_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
    // saved by savePlaybackState. When the service is already bound, it also handles a pending
    // auto-play, as onServiceConnected does for a later connection.
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, this.playlist, R.layout.audio_list_row_audio501633));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean sameAsService;
                if (this.autoPlayTrack >= 0) {
                    sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (!this.pendingRefresh) {
                    // With no auto-play and no pending refresh there is nothing to start, and
                    // pendingRefresh is left as it is.
                    return;
                } else {
                    sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                }

                this.pendingRefresh = false;
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The playlist's current index is set before the handover, so the service starts from the
        // chosen row. The play request is sent only when the adapter has an item at that index and
        // the service is present.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The title view is dropped so the next update looks it up again. Without a binding
            // the activity binds now and refreshes from onServiceConnected; with one it refreshes
            // at once.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.playerConnectionListener, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // Records the first fully visible row; -1, meaning no row is fully visible, is stored
            // as 0 so the restore scroll stays in range.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    // Asks the manager to load the saved playlist if it is no older than maxAgeMillis; the answer
    // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.action.LOAD", null, this, Audio501633_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent, and a template playlist with path, modes
        // and owner is published before the request. The manager fills it from the four resource
        // arrays, saves it and broadcasts PLAYLIST_EXPANDED. The refresh progress stays up until
        // that broadcast or an expansion error.
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501633_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501633/playlist_939981_647135_501633";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501633_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501633_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501633_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501633_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501633_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    // When set, the first track is played once playlist and service are both available; onCreate
    // starts it as false.
    private boolean pendingRefresh;

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(PREFERENCES_BASE_NAME, 0);
    }

    // Reads the stored repeat mode, with OFF as default. valueOf never returns null, so the
    // playlist, service and OFF fallbacks are reached only when getSharedPreferences returns null.
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Same lookup for shuffle with SEQUENTIAL as default; a stored name that is not a ShuffleMode
    // constant makes valueOf throw.
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Applies a repeat mode everywhere it is held: service, local playlist, indicator and
    // preferences. The toast appears only for a non-empty message, so the options menu passes null
    // to stay silent.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (str != null && str.length() > 0) {
            showToast(str);
        }

    }

    // Switching to SHUFFLE reorders the local playlist. The service's playlist is reordered only
    // when there is no local playlist or hasSameOrder against it is false. Switching to SEQUENTIAL
    // only sets the mode field on each list; any reordering is left to Playlist.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }

        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing is true and the service holds this playlist;
        // in every case exactly one of the two buttons is visible where both exist.
        boolean shouldShowPause = playing && isServicePlayingPlaylist();
        ImageButton playButton = this.playButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        this.playButton = playButton;
        if (this.playButton != null) {
            this.playButton.setVisibility(shouldShowPause ? View.GONE : View.VISIBLE);
        }
        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        this.pauseButton = pauseButton;
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(shouldShowPause ? View.VISIBLE : View.GONE);
        }
    }

    // SHUFFLE keeps the current drawable and uses themeColor; any other mode resets the shuffle
    // drawable and uses the inactive accentTint.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
    // themeColor, while OFF and unknown modes use accentTint with the plain repeat icon.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    // Content of the track info dialog. It is filled by showTrackInfo for streams or by the file
    // info callback, read in onPrepareDialog, and saved in the bundle. pendingTrackItem is the
    // track whose info is being fetched, and trackInfoTask is the fetch, kept so it can be
    // cancelled.
    private boolean showingTrackInfo;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    MetadataTask trackInfoTask;

    // Fills the dialog fields for a live stream and swaps the progress dialog for the info dialog.
    // The work is posted to the handler because the stream task reports through a callback. Empty
    // metadata shows just the track title. Otherwise the song title follows after two line breaks,
    // and the info lists online status, current and unique listeners, peak and maximum listeners
    // and bitrate, one per line.
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String info;
                    String br = System.getProperty("line.separator");
                    Audio501633.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio501633.this.trackInfoTitle = track.title;
                        info = "";
                    } else {
                        Audio501633.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + br + br + metadata.getSongTitle() : track.title;
                        info = Audio501633.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                Audio501633.this.getString(R.string.metadata_current_listeners, new Object[]{
                                        metadata.currentListeners, metadata.uniqueListeners
                                }) + br +
                                Audio501633.this.getString(R.string.metadata_peak_listeners, new Object[]{
                                        metadata.peakListeners
                                }) + br +
                                Audio501633.this.getString(R.string.metadata_max_listeners, new Object[]{
                                        metadata.maxListeners
                                }) + br +
                                Audio501633.this.getString(R.string.metadata_bitrate, new Object[]{
                                        metadata.bitrate
                                });
                    }

                    Audio501633.this.trackInfoShoutcast = info;
                    // Streams carry no artist, album or year, so those sections are blanked and
                    // hidden by onPrepareDialog.
                    Audio501633.this.trackInfoArtist = "";
                    Audio501633.this.trackInfoAlbum = "";
                    Audio501633.this.trackInfoYear = "";
                    Audio501633.this.trackInfoDescription = track.description;
                    Audio501633.this.trackInfoScrollY = 0;
                    Audio501633.this.showingTrackInfo = true;
                    Audio501633.this.showDialog(DIALOG_TRACK_INFO);
                    Audio501633.this.isLastBadHtmlChanged(track.uri);
                }
            });
        }

    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatMode()) {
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

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        AudioItem item = null;
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneAction && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationAction) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmAction) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareAction) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE and phone type 0 is
        // TelephonyManager.PHONE_TYPE_NONE. A missing manager is counted as having telephony.
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    // Intent extras read in onCreate: the auto-play track index, and a flag for launches from the
    // notification.
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the stream URI when
                // the service is prepared, otherwise from the playlist's current item. When both
                // give nothing, it falls back to "listening to" with the app label.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 ||
                            trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{
                                trackTitle
                        });
                    }

                    AudioItem streamTrack = this.audioService.getCurrentItem();
                    if (streamTrack != null && streamTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + streamTrack.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{
                            AppLabels.getLabel(this, this.appLabelId)
                    });
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShuffleAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(2);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(2);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showRefreshMenuItem() {
        // With a menu item the refresh action view is expanded at once. Without one,
        // progressPending stays true so onCreateOptionsMenu expands it once the menu exists.
        boolean setRefreshIcon = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            setRefreshIcon = false;
        }

        this.progressPending = setRefreshIcon;
    }

    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == MENU_CONTEXT_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackItem = item;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_CONTEXT_RINGTONE:
                if (this.showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case MENU_CONTEXT_NOTIFICATION:
                if (this.showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case MENU_CONTEXT_ALARM:
                if (this.showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case MENU_CONTEXT_SHARE:
                if (this.showShareAction) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Downloads the track and then plays it. The play intent, with playlist id, manager
            // prefix, title and a PendingIntent that reloads the saved playlist, is wrapped in a
            // PendingIntent fired after the download. The bound cache service is used when
            // present; otherwise a DOWNLOAD intent with the same payload goes to
            // AudioCacheService.
            case MENU_CONTEXT_CACHE_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose request codes and intents differ only in extras
                        // would otherwise match an existing one, so earlier extras could be
                        // delivered instead of this track's.
                        int requestId = IdGenerator.next();
                        Playlist playlistToUse = this.playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

                        if (playlistToUse != null) {
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlistToUse.id);
                        }
                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio501633_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio501633_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pending != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, pending);
                            } else {
                                Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case MENU_CONTEXT_CACHE:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Cache without playing, for downloadable non-stream items only: the bound
                    // service is called directly, otherwise the request goes to AudioCacheService
                    // by intent.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case MENU_CONTEXT_CACHE_DISMISS:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case MENU_CONTEXT_PLAY:
            case MENU_CONTEXT_PLAY_CACHED:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows fall through.
            case MENU_CONTEXT_PAUSE:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case MENU_CONTEXT_STOP:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // On the service's current row, restart seeks to 0 and also clears the cached
            // progress. On any other row it only clears the cached progress, and only with a bound
            // cache service. The list is redrawn so the progress shown resets.
            case MENU_CONTEXT_RESTART:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_CONTEXT_DELETE_CACHED:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        // Without a bound cache service the delete request goes to
                        // AudioCacheService by intent.
                        Intent cacheIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Cases that break out without acting still report the item as handled.
        return true;
    }

    // URL of the last stream page whose fetch failed with a bad page or HTTP status. It is written
    // in StreamInfoTask's onError and read by isLastBadHtmlChanged; volatile makes a write seen by
    // every thread.
    private volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio501633.this.trackInfoTask != null) {
                            Audio501633.this.trackInfoTask.cancel(true);
                            Audio501633.this.trackInfoTask = null;
                            Audio501633.this.pendingTrackItem = null;
                            Audio501633.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;

            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        Audio501633.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio501633.this.showingTrackInfo = false;
                    }
                }).create();

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    // Shows the heading, divider and text of one track info section only when it has a value.
    private void showTrackInfoSection(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(this.trackInfoView.findViewById(R.id.artist_heading),
                        this.trackInfoView.findViewById(R.id.artist_line),
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text), this.trackInfoArtist);
                showTrackInfoSection(this.trackInfoView.findViewById(R.id.album_heading),
                        this.trackInfoView.findViewById(R.id.album_line),
                        (TextView) this.trackInfoView.findViewById(R.id.album_text), this.trackInfoAlbum);
                showTrackInfoSection(this.trackInfoView.findViewById(R.id.year_heading),
                        this.trackInfoView.findViewById(R.id.year_line),
                        (TextView) this.trackInfoView.findViewById(R.id.year_text), this.trackInfoYear);
                showTrackInfoSection(this.trackInfoView.findViewById(R.id.shoutcast_heading),
                        this.trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text), this.trackInfoShoutcast);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                showTrackInfoSection(this.trackInfoView.findViewById(R.id.description_heading),
                        this.trackInfoView.findViewById(R.id.description_line),
                        descriptionText, this.trackInfoDescription);
                // The saved scroll offset is applied through post, after the ScrollView has laid
                // out the restored text; scrolling before layout would have no content height to
                // move within.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 && descriptionText != null) {
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio501633.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem trackForDialog = this.pendingTrackItem;
            if (trackForDialog != null) {
                // A stream whose page last failed is not fetched again; its dialog opens at once
                // with empty metadata.
                if (trackForDialog.type.isLiveStream()) {
                    if (isLastBadHtmlChanged(trackForDialog.uri)) {
                        this.pendingTrackItem = trackForDialog;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackMetadata trackMetadata) {
                                Audio501633.this.showTrackInfo(trackForDialog, trackMetadata);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only bad-page and HTTP-status errors mark the URL as failing;
                                // other errors allow a retry on the next request.
                                if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_HTTP_STATUS) {
                                    Audio501633.this.lastBadHtml = url;
                                }
                                Audio501633.this.showTrackInfo(trackForDialog, TrackMetadata.empty());
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackForDialog.uri});
                        return;
                    }
                    showTrackInfo(trackForDialog, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = trackForDialog;
                DialogCallback fileInfoListener = new DialogCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // A null result gives null fields, so the title falls back to the track's
                        // own title and the empty sections are hidden.
                        final String title = info == null ? null : info.title;
                        final String album = info == null ? null : info.album;
                        final String artist = info == null ? null : info.artist;
                        final String year = info == null ? null : info.year;
                        Audio501633.this.trackInfoTask = null;
                        Audio501633.this.pendingTrackItem = null;
                        if (Audio501633.this.handler != null) {
                            Audio501633.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio501633.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    Audio501633.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackForDialog.title;
                                    Audio501633.this.trackInfoAlbum = album;
                                    Audio501633.this.trackInfoArtist = artist;
                                    Audio501633.this.trackInfoYear = year;
                                    Audio501633.this.trackInfoShoutcast = "";
                                    Audio501633.this.trackInfoDescription = trackForDialog.description;
                                    Audio501633.this.trackInfoScrollY = 0;
                                    Audio501633.this.showingTrackInfo = true;
                                    Audio501633.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (trackForDialog.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileInfoListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String assetName = trackForDialog.uri;
                        // Asset path is the playlist folder plus "/" plus the URI, for example
                        // folder "audio" and URI "a.mp3" give "audio/a.mp3". An empty or null
                        // folder uses the URI alone, and without a playlist the default asset
                        // folder is used.
                        String assetFolder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                        String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio501633.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{trackForDialog.uri});
                return;
            }
            // No pending track, as after recreation without a running fetch, so the progress
            // dialog is closed again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio501633.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    private void showToast(String message) {
        // One Toast is created and reused, so a new message replaces the one on screen instead of
        // queueing behind it.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // The list shown on screen. After onServiceConnected or a sync it can be the very object the
    // service plays, so changes such as index moves or shuffles reach both.
    private Playlist playlist;
    private TrackInfoLoader playerHolder;

    // Cleared in onStop and looked up again by refreshPlayerUi or the Stopped handler.
    private SeekBar seekBar;
}
