/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps the on-screen
 * controls in step with that service. The list is either built at once from resource arrays or
 * loaded and expanded by the Audio501645_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. The activity hands its list to the player, sends it play,
 * pause, stop, previous and next actions as service intents, and follows its state broadcasts
 * through AudioServiceReceiver to drive the seek bar, times, title and play/pause buttons. Player
 * binding and all receivers are set up in onStart and released in onStop. Shuffle and repeat modes
 * are kept in shared preferences and applied to both the local list and the service's list. Row
 * context menus offer track info dialogs, sharing, cache actions and setting a track as ringtone,
 * notification or alarm sound after the needed permission steps.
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
 * Listens to its own transport buttons through onClick, and to row taps and row context menus
 * through the PlaylistAdapter callbacks, because refreshPlaylistAdapter passes this activity to
 * the adapter three times.
 */
public class Audio501645
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * doInBackground reads the playlist, both services and the cache files through this
         * reference, so it must be set before execute is called; a null value throws at the first
         * field access.
         */
        Audio501645 activity;

        /**
         * Returns true when at least one cache entry was pinned, unpinned or given a new state, so
         * that onPostExecute knows the list needs redrawing. With the player service bound it also
         * copies the player's state onto the active track; without it, only the pinned flags are
         * brought in line with the files.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // With no playlist or no cache service nothing is checked, and the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both checks are read once before the loop, so every item is judged against the
                // same values even if they change during the pass.
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean queueEnabled = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    // The service's current item only counts when the service holds this same
                    // list; otherwise an empty item is used, so that no row of this list counts as
                    // active.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    if (samePlaylist) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop also ends once the task is cancelled, so a cancelled pass returns
                    // whatever it had changed up to that point.
                    for (int index=0; (index<count) && (isCancelled() == false); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean activeFlag = item.isSameAs(activeItem);
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is available and
                                // its file exists. An unpinned DOWNLOADED entry is pinned when its
                                // file exists, and otherwise goes back to NONE; both of these
                                // branches count as a change.
                                if (entry.pinned) {
                                    if (((cacheEnabled) && (activity.cachedFileExists(entry.fileName))) == false) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((cacheEnabled) && (activity.cachedFileExists(entry.fileName))) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // A QUEUED entry starts downloading only while queueEnabled is
                                // true, and only for downloadable items that are not live streams;
                                // live streams stay queued.
                                if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (item.type.isLiveStream() == false)) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                           ((samePlaylist == false) || (activeFlag == false))) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // This runs even when the item had no cache entry. A playing item gets
                            // STREAMING or PLAYING, depending on how the service plays it, and a
                            // paused one gets PAUSED. A stopped service leaves the state as it is
                            // and does not set updated.
                            if ((samePlaylist) && (activeFlag)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the pin and DOWNLOADED rules apply. Each
                    // continue skips an item that needs no change, so updated stays false for it.
                    // For example, a pinned entry whose file exists is skipped, and so is an
                    // unpinned entry in any state other than DOWNLOADED.
                    int count = activity.playlist.size();
                    for (int index=0; (index<count) && (isCancelled() == false); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                if (entry.pinned) {
                                    if ((cacheEnabled) && (activity.cachedFileExists(entry.fileName))) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if ((cacheEnabled) && (activity.cachedFileExists(entry.fileName))) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The primitive flag is boxed because AsyncTask's result type is Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread. The whole list is redrawn only when the pass finished without
            // being cancelled and actually changed an entry.
            if ((isCancelled() == false) && (result) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the player service's local broadcasts, registered in onStart for state, position,
     * now-playing text, track change and error actions.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is unbound or holds a different list,
            // so another list's playback never overwrites this screen's controls.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name it does not know and
                // NullPointerException when the state extra is missing, so the service must send a
                // valid PlaybackState name.
                AudioService.PlaybackState changedState = AudioService.PlaybackState.valueOf(stateString);

                switch (changedState) {
                    // A new track is being prepared: the title is taken from the service, the
                    // pause button is shown, blinking stops, and the seek bar and current time go
                    // back to zero.
                    case Preparing:
                        if (Audio501645.this.audioService != null) {
                            Audio501645.this.setTrackTitle(Audio501645.this.audioService.getNowPlayingText());
                        }
                        Audio501645.this.updatePlayPauseButtons(true);
                        Audio501645.this.stopBlinking();
                        if (Audio501645.this.seekBar != null) {
                            Audio501645.this.seekBar.setProgress(0);
                        }
                        Audio501645.this.setCurrentTime("0:00");
                        break;
                    // On stop the title is cleared, unless it already shows the no_track text,
                    // which is kept. For example, "Song A" becomes an empty title, while a
                    // no_track title stays visible.
                    case Stopped:
                        Audio501645.this.resetSeekBar();
                        Audio501645.this.updatePlayPauseButtons(false);
                        Audio501645.this.stopBlinking();
                        if ((Audio501645.this.statusText != null) &&
                            (Audio501645.this.statusText.equals(getString(R.string.no_track)) == false)) {
                            Audio501645.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi sets the seek bar maximum, the times and the once-a-second
                    // progress updates for the newly playing track.
                    case Playing:
                        Audio501645.this.refreshPlayerUi();
                        Audio501645.this.updatePlayPauseButtons(true);
                        Audio501645.this.stopBlinking();
                        break;
                    // While paused, the play button is shown and the current time blinks until the
                    // next state change.
                    case Paused:
                        Audio501645.this.updatePlayPauseButtons(false);
                        Audio501645.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws every row, so row indicators follow the service's
                // state. recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = Audio501645.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the time text together, using the same
                // value for both.
                if (Audio501645.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    Audio501645.this.seekBar.setProgress(seekPosition);
                    Audio501645.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the service is stopped and the title is not already no_track, so a
                // stopped player shows no stale track name.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((Audio501645.this.audioService != null) &&
                        (Audio501645.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Audio501645.this.statusText != null) &&
                        (Audio501645.this.statusText.equals(getString(R.string.no_track)) == false)) {
                        text = "";
                    }
                }
                Audio501645.this.setTrackTitle(text);
            } else if (("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action) == false) &&
                       ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action))) {
                String message = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio501645.this.setTrackTitle(message);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the playlist manager's broadcasts; LOADED and EXPANDED both put the manager's
     * current list into this activity.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out before this.playlist is replaced, so it compares the
                // service with the old list. It is false when there is no service, or when the
                // service has a list that differs from ours; a service with no list at all keeps
                // it true.
                boolean samePlaylist = true;
                if ((Audio501645.this.audioService == null) ||
                    ((Audio501645.this.audioService.getPlaylist() != null) &&
                     (Audio501645.this.audioService.getPlaylist().isSameAs(Audio501645.this.playlist) == false))) {
                    samePlaylist = false;
                }
                // The modes come from preferences, not from the loaded list, so the user's last
                // choice wins over whatever the list was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist targetList = Audio501645_PlaylistManager.getCurrentPlaylist();
                if (targetList != null) {
                    Audio501645.this.playlist = targetList;
                    Audio501645.this.playlist.repeatMode = repeatMode;
                    Audio501645.this.playlist.shuffleMode = shuffleMode;
                    // This already hands the list to the service when one is bound; the
                    // setPlaylist below runs only when samePlaylist is true, and in that case
                    // audioService is known to be non-null.
                    Audio501645.this.synchronizeServicePlaylist(Audio501645.this.playlist);
                    refreshPlaylistAdapter();
                    Audio501645.this.updateModeIndicators();
                    // The adopted list, with the current modes, is written back through the
                    // manager's SAVE action.
                    savePlaylist();
                    if (samePlaylist) {
                        Audio501645.this.audioService.setPlaylist(Audio501645.this.playlist);
                        Audio501645.this.audioService.startIndex = 0;
                    }
                    Audio501645.this.refreshPlayerUi();
                    // If the service is paused on this list, blinking resumes, because the redraw
                    // in refreshPlayerUi does not start it.
                    if ((Audio501645.this.audioService != null) && (isPlayingCurrentPlaylist()) && (Audio501645.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Audio501645.this.startBlinking();
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh animation.
                Audio501645.this.expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but without saving here, because expandPlaylist already
                // asked the manager to save after expanding, and without redrawing the player
                // controls.
                boolean samePlaylist = true;
                if ((Audio501645.this.audioService == null) ||
                    ((Audio501645.this.audioService.getPlaylist() != null) && (Audio501645.this.audioService.getPlaylist().isSameAs(Audio501645.this.playlist) == false))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist targetList = Audio501645_PlaylistManager.getCurrentPlaylist();
                if (targetList != null) {
                    Audio501645.this.playlist = targetList;
                    Audio501645.this.playlist.repeatMode = repeatMode;
                    Audio501645.this.playlist.shuffleMode = shuffleMode;
                    Audio501645.this.synchronizeServicePlaylist(Audio501645.this.playlist);
                    refreshPlaylistAdapter();
                    Audio501645.this.updateModeIndicators();
                    if (samePlaylist) {
                        Audio501645.this.audioService.setPlaylist(Audio501645.this.playlist);
                        Audio501645.this.audioService.startIndex = 0;
                    }
                }
                // The animation is stopped even when the manager has no current list, so the
                // spinner cannot stay up after an expand that produced no list.
                Audio501645.this.stopRefreshAnimation();
            } else if (("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false) &&
                       ("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.ERROR".equals(action))) {
                String errorStatus = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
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

    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Name of the shared preferences file, read through getPrefs, that holds the shuffle and
     * repeat mode names. It is separate from getPreferences(0), which holds the list scroll
     * position and playback state.
     */
    private static final String PREFS_NAME = "com.r.n.b.musik.hip.hop.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, whose result comes back in
     * onActivityResult. It is kept apart from the codes 1 to 3 used for the storage permission
     * request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * File name given to the playlist manager for load, save and expand, and to the reload intent
     * of the download-and-play action.
     */
    private static final String PLAYLIST_JSON_FILE = "Audio501645_playlist.json";
    /**
     * Given to selectCache, and the default to loadIfNotFound, each time the cache service
     * connects.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String DEFAULT_CACHE_FILE = "Audio501645_cache.dat";
    /**
     * Key in the activity's own preferences for the first fully visible row; the keys after it are
     * instance-state keys that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Last toolbar color from onToolbarSwatchReady, also used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Set to true when the activity hands over a non-configuration instance, and back to false on
     * every pause.
     */
    private boolean wasRetained;
    /**
     * -1 means not chosen yet. onCreate replaces it with the app label id.
     */
    int appLabelId = -1;
    /**
     * The list shown on screen. After the player connects, it can be the very same object as the
     * service's list, so changes to its index or modes then affect the player directly.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * When true, track 0 is played once both the list and the player service are present.
     * onServiceConnected or refreshPlaylistAdapter clears it after acting.
     */
    private boolean startPlaybackPending;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides between the
     * load/expand path and building the list directly, and whether onStop and onRestart save or
     * reload the list.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to start the refresh animation made before the menu item existed;
     * onCreateOptionsMenu carries it out.
     */
    private boolean progressWhenReady;
    private CacheSyncTask cacheTask;
    private TrackInfoLoader pendingTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Flips on every blink tick, so the current time alternates between visible and invisible.
     */
    private boolean textBlinkState = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
     * waiting on a permission step; -1 means none. The permission results do not carry the track,
     * so it is kept here until used or the step is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * State of the track info dialog, written to the instance-state bundle so that an open dialog,
     * or a pending metadata lookup in pendingItem, survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    MetadataTask currentTask;
    /**
     * Compared with a live stream's uri by isNewHtml; when they match, no stream lookup is started
     * and empty metadata is shown instead.
     */
    volatile String lastHtml;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Placeholder tints used until applyThemeColors replaces them with theme or swatch colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Switches for the row context menu entries and the share action in the options menu; each
     * menu entry is added, and its selection acted on, only while its switch is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread,
     * where the dialog calls must happen.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is used once, by whichever runs first with both a list and a service:
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility: when the state flag is true the view is made visible, and
            // the flag then turns false for the next run.
            if (currentTimeView != null) {
                if (textBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkState = textBlinkState ? false : true;
            }
        }
    });


    /**
     * Polls the player once a second, moving the seek bar and the current time. It posts itself
     * again only while playing, so the updates stop on their own after pause or stop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            int curTime = audioService.getCurrentPosition();
            // The value -1 means the position is unknown, so the time text falls back to "0:00".
            if (curTime != -1) {
                seekBar.setProgress(curTime);
                setCurrentTime(TimeFormat.format(curTime));
            } else {
                seekBar.setProgress(curTime);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunner, 1000L);
            }
        }
    };


    /**
     * Keeps the activity's list and the service's list in step when the player binds, then carries
     * out any playback requested before the bind.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are drawn first, so they reflect whatever the service is already doing.
            refreshPlayerUi();

            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist svcList = audioService.getPlaylist();
                // When the service already holds a non-empty list equal to ours, its object is
                // adopted, so both sides share one current index and state. An empty or missing
                // service list is replaced with ours instead; a different non-empty service list
                // is left untouched.
                if ((svcList != null) && (svcList.size() != 0)) {
                    if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Plays only when the service is stopped, or paused on another list, so a
                    // track already playing or paused on this list is never interrupted. The
                    // auto-play index is cleared either way, so it is used at most once.
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it selects CACHE_FILE and loads DEFAULT_CACHE_FILE if no
     * cache is found.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILE);
            audioCacheService.loadIfNotFound(DEFAULT_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A lost cache connection also drops the pending loader reference.
            pendingTask = null;
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501645_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Turns a RingtoneManager type into the label used inside toast messages. Any type other than
     * ringtone, notification or alarm throws, so callers must pass one of those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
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
        return getString(resId);
    }


    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     * The result hides the ringtone menu entry and refuses to set a ringtone on devices without a
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Expanding the refresh item's action view shows it as busy. When the menu is not built yet,
     * the request is kept in progressWhenReady and repeated by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // The refresh item is not there yet; start once the menu is created.
            progressWhenReady = true;
            return;
        }
        progressWhenReady = false;
    }


    /**
     * Clears any pending start request too, so an animation asked for before the menu existed does
     * not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install time, so true is
     * returned; from M on, the user must allow it in system settings, which canWrite reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package, whose result returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS and
     * continues with requestStorageAndSave. Cancel or dismiss drops the stored request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                                      startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                      break;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                      }
                      }
                     );
    }


    /**
     * The same click listener serves both buttons, so it must switch on which button was pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
         new AlertDialog.Builder(this)
             .setMessage(message)
             .setPositiveButton(android.R.string.ok, callback)
             .setNegativeButton(android.R.string.cancel, callback)
             .setOnCancelListener(cancelCallback)
             .create()
             .show();
    }


    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE, where 0 is PERMISSION_GRANTED.
     * Without it, the permission is requested, with an explanation dialog first when the system
     * advises one, and the answer arrives in onRequestPermissionsResult under the same code, which
     * reads the stored track index. With the permission granted, the sound is set at once and the
     * stored request cleared.
     */
    private void requestStorageAndSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // pendingRequestCode still holds the code stored
                                              // above, so the result is dispatched under the same
                                              // 1, 2 or 3.
                                              ActivityCompat.requestPermissions(Audio501645.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                      }
                                  }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                  }
                                  }
                                 );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Maps the request code to a ringtone type; for example code 2 with track 5 calls
        // setRingtone(5, TYPE_NOTIFICATION). Any other code sets nothing.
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then only
     * re-texted and shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Lowercases the fixed prefix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * A color of -1 means none was given: the toolbar theme's primary color is used instead, and
     * if the theme attribute is missing the current accent stays. The secondary color is the
     * theme's inactive variant of the accent, or the accent itself without a theme. Play, pause,
     * previous, next, the title and both times take the accent; the shuffle and repeat indicators
     * take the secondary color until their modes retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView curTimeView = (TextView) findViewById(R.id.time_current);
        if (curTimeView != null) {
            curTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }


    /**
     * Checks, in order: external storage is mounted, a list exists, the index gives an item, the
     * item is not a live stream, and a ringtone is only set on a device with telephony. Each
     * failure shows a toast and returns. Otherwise SetRingtoneService gets the item, the list's
     * folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState) == false) {
            Toast.makeText(Audio501645.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(Audio501645.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(Audio501645.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(Audio501645.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Audio501645.this, SetRingtoneService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(Audio501645.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color. SHUFFLE keeps the current drawable
     * and tints it with the accent. Any other mode falls back to the plain icon in the secondary
     * color. A null mode would throw in the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to the local list and to the service's list, then updates the indicator and
     * stores the mode name. The service list is only reshuffled when its order differs from the
     * local list's; when both are the same object, the order matches and the list is not shuffled
     * a second time. commit writes the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean diff = false;
                if (playlist != null) {
                    diff = serviceList.hasSameOrder(playlist) ? false : true;
                } else {
                    diff = true;
                }
                if (diff) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Audio501645.PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * The stored name is read first, with SEQUENTIAL as the default, so the fallback chain below
     * runs only when no preferences object is returned. valueOf throws if the stored name is not a
     * ShuffleMode constant; setShuffleMode only ever stores mode.name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(Audio501645.PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon with the
     * accent, and ALL_TRACKS the repeat icon with the accent tint applied last. Other modes fall
     * back to the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tintColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The service is told first and the local list second, so both repeat the same way, then the
     * mode name is stored and an optional toast shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Audio501645.PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Same scheme as getShuffleMode, with OFF as the default, and valueOf throwing for an unknown
     * stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(Audio501645.PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * Both indicators follow the stored modes, not the modes held by the current list object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio501645.PREFS_NAME, 0);
    }


    /**
     * The pause button shows only when playback is reported as running and the service holds this
     * list; in every other case the play button shows. For example, a true flag while the service
     * plays another list still shows play. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean applyFlag = false;
        if ((flag) && (isPlayingCurrentPlaylist())) {
            applyFlag = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (applyFlag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (applyFlag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * True when the service is bound and holds a list that isSameAs ours, whatever its play state;
     * paused and stopped also count.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * True for a non-null value that differs from lastHtml; null gives false. It does not update
     * lastHtml.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastHtml)));
    }


    /**
     * The cache service maps the stored file name to a full path. A missing service, or a null or
     * empty name, counts as no file.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) &&
               (path != null) &&
               (path.length() > 0) &&
               (new File(audioCacheService.getCachePath(path))).exists();
    }


    /**
     * Fills the fields shown by the track info dialog. With stream metadata, the song title is
     * added below the item title after a blank line, for example "Radio" and "Song" give "Radio",
     * an empty line, then "Song". A listener summary is built, and any non-zero online value picks
     * the online text. Artist, album and year are always cleared, so the dialog hides those
     * sections; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        String status;
        // A null result, or the one TrackMetadata.empty() returns, gives the plain title and no
        // stream status.
        if ((result != null) && (result != TrackMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int statusId = (result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            status = getString(statusId) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * A toolbar color of -1 leaves the controls bar as it is. The swatch color goes to
     * applyThemeColors, where -1 means to use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }


    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1 for a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Clears the task and pending item at once, then posts the dialog work to the UI thread. The
     * progress dialog is removed before the info dialog is shown, so the two never stack; the
     * scroll position is reset to 0 for the new content, and showingTrackInfo tells
     * onPrepareDialog to fill in the fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Hands synchronizeTo to the service, carrying over where the service is in its current list.
     * If the service list is equal to ours, only the player state is copied. If it differs but is
     * the same list, the active index is taken from the service list when its item there matches
     * the service's current item; otherwise the current item is looked up in synchronizeTo by
     * item, then by uri. For example, a current track at index 4 that moved to index 2 sets index
     * 2. A service list that is a different list returns early and is left in place.
     */
    private void synchronizeServicePlaylist(Playlist synchronizeTo) {
        if ((audioService != null) && (synchronizeTo != null)) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.checkState();
                if (svcList.isEqualTo(playlist) == false) {
                    if (svcList.isSameAs(synchronizeTo) == false) {
                        return;
                    }
                    int activeIndex = svcList.getCurrentIndex();
                    if ((activeIndex == -1) || (AudioItem.areSame(svcList.getItem(activeIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = synchronizeTo.indexOf(activeItem);
                            if (activeIndex == -1) {
                                activeIndex = synchronizeTo.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves its current
                    // index unchanged.
                    if (synchronizeTo.isValidIndex(activeIndex)) {
                        synchronizeTo.setCurrentIndex(activeIndex);
                    }
                }
                synchronizeTo.playerState = audioService.getState();
            }
            audioService.setPlaylist(synchronizeTo);
            audioService.startIndex = 0;
        }
    }


    /**
     * The group id of each entry says which action it is (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share), and the item id carries the row position; onContextItemSelected decodes
     * both. Invalid positions get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem contextItem = playlist.getItem(position);
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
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
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If the user allowed writing and a
        // request is stored, it continues to the storage permission step; otherwise the stored
        // request is dropped. The base class is called in every case.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSave(pendingRequestCode, pendingTrackIndex);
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
     * Play hands this list to the service before sending the play action with the list's current
     * index, or 0 without a list, so the service plays this screen's list. Previous and next go
     * through the service only when it holds this list; otherwise they just move the list's own
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, Audio501645.this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                Audio501645.this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Audio501645.this, audioService.getClass());
                Audio501645.this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audio501645.this, audioService.getClass());
                Audio501645.this.startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, Audio501645.this, audioService.getClass());
                Audio501645.this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio501645.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audio501645.this, audioService.getClass());
                Audio501645.this.startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio501645.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
     * The group id selects the action and the item id is the track index. An item id of -1 is left
     * to the base class, as are unknown groups. Handled groups return true even when nothing could
     * be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int menuType = item.getGroupId();
        switch (menuType) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // With write access to settings, the storage permission step runs at once;
                    // otherwise the settings screen is asked for first, and onActivityResult
                    // resumes from there.
                    if (canWriteSettings()) {
                        requestStorageAndSave(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            String shareText = describeItem(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(Audio501645.this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio501645.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio501645.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the metadata task.
                        pendingItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download and then play: a PLAY intent for AudioService carries the track index, the
            // playlist id, the manager's action prefix, the title, and a PendingIntent that
            // reloads the playlist from PLAYLIST_JSON_FILE. It is wrapped in a PendingIntent with
            // a fresh request code from IdGenerator, so an earlier PendingIntent with an equal
            // intent is not matched and reused. The cache service gets it directly when bound, and
            // through a DOWNLOAD intent with AUTOPLAY true otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(id);
                    if ((currentItem != null) && (currentItem.isDownloadable()) && (currentItem.type.isLiveStream() == false)) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistToPlay = playlist;
                        String trackTitle = currentItem.title;

                        intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, Audio501645.this, AudioService.class);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", id);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501645_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (trackTitle.isEmpty() == false)) {
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio501645_PlaylistManager.createLoadIntent(Audio501645.this, PLAYLIST_JSON_FILE);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio501645.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio501645.this, requestCode, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, Audio501645.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingIntent);
                                Audio501645.this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio501645.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only: the same eligibility check, with AUTOPLAY false when it goes through
            // an intent.
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(id);
                    if ((currentItem != null) && (currentItem.isDownloadable()) && (currentItem.type.isLiveStream() == false)) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, Audio501645.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                            Audio501645.this.startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the list the service
            // holds; auto-resume is switched off first, so a later reconnect does not restart
            // playback.
            case 16:
                if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio501645.this, audioService.getClass());
                    Audio501645.this.startService(intent);
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio501645.this, audioService.getClass());
                    Audio501645.this.startService(intent);
                }
                return true;
            // Rewind: on the track being played from this list, the player seeks to 0 and the
            // cached progress is reset. On any other row only the cached progress is reset, which
            // needs the cache service. The rows are redrawn only when something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean activeTrack = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        activeTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        activeTrack = true;
                    }
                    if (activeTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, directly when bound and through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(currentItem.uri);
                        } else {
                            intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, Audio501645.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", currentItem.uri);
                            Audio501645.this.startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Moves the list cursor first, then takes the item from the adapter; without an adapter item
     * or a service reference nothing plays. trackTitleView is dropped so the next setTrackTitle
     * looks the view up again. When the reference survives but the binding was released, for
     * example after onStop or a disconnect, the play intent is also used to bind, and the UI is
     * refreshed from onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio501645.this, audioService.getClass());
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlayerUi();
        }
    }


    /**
     * The seek bar is looked up on every call, because onStop drops it. When the service is
     * missing or holds another list, all controls go back to idle with the no_track title. When
     * the track is prepared, the seek bar range is the duration, a position of -1 shows "0:00",
     * and progress polling starts while playing. The title is replaced only when no title view is
     * cached yet or the no_track text is showing, so error texts stay.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || (isPlayingCurrentPlaylist() == false)) {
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
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String posStr;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                posStr = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                posStr = "0:00";
            }
            setCurrentTime(posStr);
            int duration = audioService.getDuration();
            setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunner, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks only while the service holds this list, but the time text follows the
        // thumb either way; changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBarInfo, int progress, boolean fromUser) {
            if ((fromUser) && (audioService != null)) {
                if (isPlayingCurrentPlaylist()) {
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
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Builds the screen and chooses where the list comes from. The controls stub is inflated
     * before the buttons are looked up, because they live in that layout. When the playlist
     * manager is idle, an expandable list is loaded through the manager and a fixed one is built
     * right away from the resource arrays. When the manager is busy, the activity waits for its
     * broadcasts.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501645_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of being given a new
            // one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in the layout; it is used without a null check here and in
        // several later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean needToStartProgress;
        // needToStartProgress is true when the bundle had an open info dialog or a metadata lookup
        // in progress; below, it makes the load use a maximum age of 0.
        if (icicle != null) {
            needToStartProgress = icicle.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = needToStartProgress;
            lastHtml = icicle.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) icicle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needToStartProgress = true;
            }

            trackInfoTitle = icicle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(KEY_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = icicle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            needToStartProgress = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if ((intent != null) && (icicle == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        if (Audio501645_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501645_track_types, R.array.Audio501645_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Cached playlist stays valid for one day unless track info is being shown.
                loadPlaylist(((showingTrackInfo == false) && (needToStartProgress == false)) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501645/playlist_939981_647135_501645";
                builder = builder.fromResources(this, R.array.Audio501645_track_files, R.array.Audio501645_track_titles, R.array.Audio501645_track_descriptions, R.array.Audio501645_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (icicle == null) {
                // On a fresh start, while the manager is already working, both flags get the
                // expandability of the arrays; after recreation they keep the values restored from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio501645_track_types, R.array.Audio501645_track_files);
            }
            if (Audio501645_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current display rotation, recorded for lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }


    /**
     * The info dialog inflates a new view each time it is created; OK and cancel both clear
     * showingTrackInfo, so a closed dialog is not restored after recreation. Cancelling the
     * progress dialog cancels a running lookup and removes the dialog, so it is rebuilt fresh next
     * time; with no task running, cancelling does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only while needRefreshAction is set, and a start request stored
     * before the menu existed is carried out now. The base class finishes through its
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Items marked unhandled are passed to the base class, and false is returned only when it does
     * not take them either. The shuffle items apply their mode but are still passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio501645.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position and playback state are saved before the list is rebuilt by
            // expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's now-playing text when the track is prepared and
            // the text is not no_track, adding the uri for remote items. For example "listening to
            // X" becomes "listening to X" plus a space and the uri. Without a prepared track, the
            // list's current item is described; an empty result falls back to the app label.
            case R.id.share:
                    String info = "";
                    if ((audioService != null) && (audioService.isPrepared())) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                            info = getString(R.string.listening_to, title);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if ((item2 != null) && (item2.isRemote())) {
                            if (info.length() > 0) info = info + " ";
                            info = info + item2.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        info = describeItem(playlist.getCurrentItem());
                    }

                    if (info.length() == 0) {
                        info = getString(R.string.listening_to, AppLabels.getLabel(Audio501645.this, appLabelId));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, info);
                    startActivity(intent);
                    handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio501645.this, audioService.getClass());
                    Audio501645.this.startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled == false) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Each info section (artist, album, year, stream status, description) is shown only when its
     * text is non-empty and hidden otherwise. When the description is shown, the method returns
     * after scheduling the scroll restore.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the metadata lookup for pendingItem. A live stream whose uri differs from
            // lastHtml gets a StreamInfoTask; a matching uri shows empty metadata at once. Assets
            // are read through an AssetFileDescriptor, and everything else goes through
            // FileInfoTask with the uri. currentTask is set before execute, so the progress
            // dialog's cancel can stop it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio501645$16 listener = new Audio501645$16(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                Audio501645$17 listener = new Audio501645$17(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                        // The asset path joins the folder and the uri, for example folder "audio"
                        // and "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the uri
                        // alone. Without a playlist, Playlist.ASSET_FOLDER is used.
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio501645$18(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                currentTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            if (handler != null) {
                handler.post(new Audio501645$19(this));
            }
        }
    }


    /**
     * Each time the menu opens, the shuffle and repeat submenu items that match the stored modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(repeatItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Codes 1 to 3 come from requestStorageAndSave, and a first result of 0 means granted. The
     * track comes from pendingTrackIndex, because the result does not carry it. Other codes go to
     * the base class, and the stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Binds the player with a START intent unless a bind is already done or under way; flag 1 is
     * BIND_AUTO_CREATE. Each receiver is registered only while its field is null, so repeated
     * starts do not register twice; onStop unregisters them and nulls the fields. The controls are
     * then drawn from the current service state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent2 = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, Audio501645.this, AudioService.class);
            intent2.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent2, playerConnection, 1);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }


    /**
     * Saves an expandable list unless the manager is already saving or expanding it, and cancels
     * the cache pass. It unbinds even when a bind is still pending, and unregisters all three
     * receivers. Cached views are dropped so that onStart finds them again, and blinking and the
     * refresh animation stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) &&
            (Audio501645_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ((serviceBound) || (serviceBinding)) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        stopBlinking();

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * When returning from the stopped state, an expandable list is expanded again if the manager
     * last reported EXPANDED, or reloaded with a one-day maximum age if it reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501645_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The list position and playback state are saved on every pause, so they survive if the
     * process is ended later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        wasRetained = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * A running metadata lookup is cancelled and the service reference dropped before the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the same keys that onCreate reads back. The scroll position is taken from the live
     * info dialog only while it is showing; otherwise the last stored value stays in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }


    /**
     * BlinkTimer drives blinkRunner's runnable, which toggles the current time view.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }


    /**
     * Looks up the seek bar when it is not cached, then puts it and the time text at zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * statusText is updated even when the title view is not found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }


    /**
     * Does nothing until setCurrentTime has cached the time view. Visibility is forced back on,
     * because blinking may have stopped while the view was hidden.
     */
    private void stopBlinking() {
        if ((blinkRunner != null) && (currentTimeView != null)) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void setCurrentTime(String currentTimeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }


    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }


    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then adds the uri for remote
     * items. For example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title, the uri is used alone, and with neither the message is empty. The result is
     * always placed inside the listening_to string.
     */
    private String describeItem(AudioItem playlistItem) {
        String message = "";

        if (playlistItem != null) {
            String details = playlistItem.title;
            if ((details != null) && (details.length() > 0)) {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                // The third detail is the item's year.
                String year = playlistItem.year;

                boolean artistFound = (artist != null) && (artist.length() > 0);
                boolean albumFound = (album != null) && (album.length() > 0);
                boolean yearFound = (year != null) && (year.length() > 0);

                if ((artistFound) || (albumFound) || (yearFound)) {
                    details = details + " (";
                    if (artistFound) {
                        details = details + artist;
                        if (albumFound) {
                            details = details + ", " + album;
                        }
                        if (yearFound) {
                            details = details + ", " + year;
                        }
                    } else if (albumFound) {
                        details = details + album;
                        if (yearFound) {
                            details = details + ", " + year;
                        }
                    } else if (yearFound) {
                        details = details + year;
                    }
                    details = details + ")";
                }

                if (playlistItem.isRemote()) {
                    if (details.length() > 0) {
                        details = details + " ";
                    }
                    details = details + playlistItem.uri;
                }
                message = details;
            } else if ((playlistItem.uri != null) && (playlistItem.uri.length() > 0)) {
                message = playlistItem.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }


    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, and, when a list
     * exists, its player state and current index in the activity's own preferences. Without a
     * layout manager nothing is saved.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topRow == -1) {
            topRow = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, topRow);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * The intent carries only the file name, so the list is handed to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.action.SAVE", null, Audio501645.this, Audio501645_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        Audio501645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * The adapter is created once and later only given the new list, then the saved top row is
     * restored. recyclerView is null only before onCreate has looked it up.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio501645.this, Audio501645.this, Audio501645.this, playlist, R.layout.audio_list_row_audio501645));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int topRow = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topRow);
            }
        }

        // Pending playback starts only when the service is stopped, or is paused on a different
        // list. The request is dropped otherwise. Without a service it waits for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (startPlaybackPending == false) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }


    /**
     * Hands the manager a template list with path, modes and owner but no tracks, plus the
     * resource ids of the track arrays, asking it to save once expanded. The refresh animation
     * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501645_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501645/playlist_939981_647135_501645";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501645_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501645_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501645_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501645_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501645_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Asks the manager to load PLAYLIST_JSON_FILE with the given maximum age; onCreate passes one
     * day, or 0 while a track info dialog is being restored. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long webTimeoutMillis) {
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501645.PlaylistManager.action.LOAD", null, Audio501645.this, Audio501645_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", webTimeoutMillis);
        startService(intent);
    }
}
