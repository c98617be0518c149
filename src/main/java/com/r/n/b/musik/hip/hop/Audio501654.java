/*
 * Shows one audio playlist in a list and drives playback through a bound AudioService, keeping the
 * play and pause buttons, seek bar, title and list rows in step with it. The playlist is either
 * built at once from resource arrays or obtained from a playlist-manager service that loads,
 * expands and saves it and answers with local broadcasts. onCreate builds the views and starts the
 * load, onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them. isPlayingCurrentPlaylist gates every update coming from the service. Shuffle
 * and repeat modes are kept in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own list listener: refreshPlaylistView passes it to PlaylistAdapter for item
 * clicks and context menus, and onCreate attaches it as the click listener of every music-control
 * button.
 */
public class Audio501654 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Inner, non-static receiver, so it reads and writes the activity's fields directly. onStart
     * registers it on the local broadcast manager for five service actions and onStop unregisters
     * it, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped unless the service is bound and plays this activity's
            // playlist. Until onServiceConnected sets audioService, all service broadcasts are
            // ignored.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                // State changed broadcast
                final String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                // The player type extra is read, but nothing below depends on it.
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the service must always send a valid state name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(statusString);
                switch (playerState) {
                    // A new track is being prepared: show its title, show the pause button, end
                    // any pause blink and reset position and time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    break;
                    // refreshPlaybackUi rereads duration and position from the service and
                    // schedules progressUpdater, so the seek bar starts moving once playback
                    // begins.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlink();
                    break;
                    // Paused shows the play button and starts the blinker, which flips the
                    // current-time text visible and invisible until stopBlink runs.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) blinker.start();
                    break;
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast after a restart may find
                        // the field null and has to look the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        // statusText mirrors the last text given to setTrackTitle. The title is
                        // blanked only when it shows something other than the no-track string, so
                        // that string stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    break;
                    default:
                    break;
                }
                // Rows show each track's playback state, so any state change redraws the whole
                // list. recycler is assumed non-null here because onCreate always sets it.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed broadcast
                if (seekBar == null) return;
                // Position is in the same units as the seek bar maximum, which refreshPlaybackUi
                // sets from the service duration; a missing extra moves the bar to 0.
                final int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed broadcast
                String nowPlayingText = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string. A non-empty text is
                // replaced by "" while the service is stopped and the title is not already the
                // no-track string, so a stopped player shows no stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Example: service Stopped, title showing "Song A", broadcast carries "Song
                    // B"; the title becomes "" rather than "Song B".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)
                    && "com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                // Error broadcast
                final String errorMessage = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                // TRACK_CHANGED is registered in onStart but matches no branch, so only ERROR
                // reaches here. A null message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results that SetRingtoneService broadcasts after setRingtone starts it. onStart
     * registers it for the two actions tested below, and neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully broadcast
            } else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action)) {
                // Error broadcast
            }
        }
    }

    /**
     * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE commands that
     * loadPlaylist, expandPlaylist and savePlaylist send. A PLAYLIST_NOT_LOADED answer triggers
     * expandPlaylist, whose result comes back here as PLAYLIST_EXPANDED, so a failed load falls
     * back to rebuilding the list from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Must be computed before playlist is replaced, because isSameAs compares the
                // service's list with the old one. True when the service has no list yet or holds
                // this one. It is false whenever audioService is null, so the later audioService
                // call cannot dereference null. The repeat and shuffle modes read next come from
                // preferences, so a loaded list takes the user's stored modes and not the modes
                // saved in its file.
                boolean wasPlayingCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Current play mode used before activity unbound
                Playlist.RepeatMode playMode = getRepeatMode();

                // Current shuffle mode used before activity unbound
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist loaded broadcast
                final Playlist loaded = Audio501654_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the list, icons and service untouched.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the new list to the service, carrying over the
                    // index of the track the service is playing, before the list view is rebuilt
                    // from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once through the manager, so the saved
                    // copy holds the modes just applied.
                    savePlaylist();

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // refreshPlaybackUi redraws the seek bar, times and buttons for the new list,
                    // and the blinker is restarted when the service is paused on it.
                    refreshPlaybackUi();
                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded broadcast
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner stops even when the manager returns no playlist.
                boolean wasPlayingCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Current play mode used before activity unbound
                Playlist.RepeatMode playMode = getRepeatMode();

                // Current shuffle mode used before activity unbound
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist expanded broadcast
                final Playlist loaded = Audio501654_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh animation that expandPlaylist started, whether or not a
                // playlist was obtained.
                stopRefreshAnimation();
            } else if ("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved broadcast
            } else if ("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcast
                final String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored. Only ERROR_EXPANDING has visible effect,
                // stopping the spinner; save and load errors leave the screen unchanged.
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not one of its
                    // constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Background task that reconciles the cache service's entries with the playlist: it unpins or
     * re-pins cached files, queues downloads, and sets playing, streaming or paused states from
     * the audio service. onStop cancels it; onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute: doInBackground dereferences it without a null check.
         */
        Audio501654 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set by every branch that changes a cache entry; onPostExecute redraws the list only
            // when it is true.
            boolean changed = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    // Network state is read once per run, so a connection change during the loop
                    // is seen only on the next run.
                    boolean wifiConnected = NetworkUtils.isWifiConnected();
                    boolean mobileEnabled = NetworkUtils.isMobileConnected();
                    if (activity.audioService != null) {
                        // When the service plays another playlist, the current item is
                        // AudioItem.empty() and the playing-state update at the end of the loop is
                        // skipped for every track.
                        final boolean wasPlayingCurrentPlaylist = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                        AudioItem currentItem = wasPlayingCurrentPlaylist
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                        final int trackCount = activity.playlist.size();
                        // isCancelled is checked before each track, so cancel from onStop ends the
                        // loop early; entries already updated stay updated.
                        for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
                            AudioItem item = activity.playlist.getItem(trackIndex);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrent = item.isSameAs(currentItem);
                                if (activity.cacheService.containsEntry(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                    // A pinned entry stays pinned only while Wi-Fi is connected
                                    // and its cached file exists. Example: pinned, Wi-Fi off, so
                                    // the first test is false, the entry is unpinned and changed
                                    // becomes true.
                                    if (cacheItem.pinned) {
                                        boolean success = wifiConnected
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (!success) {
                                            activity.cacheService.setPinned(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded, unpinned entry is pinned when Wi-Fi is up
                                        // and its file exists; otherwise its state drops to NONE.
                                        // Either outcome counts as a change.
                                        boolean success = wifiConnected
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (success) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    // Queued entries are downloaded only while a mobile connection
                                    // is reported, and only for downloadable items that are not
                                    // live streams.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (mobileEnabled
                                            && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLiveStream()) {
                                                // Download file
                                                activity.cacheService.download(item.uri);
                                            }
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        // An entry still marked playing or streaming is set to
                                        // STOPPED unless it is the current track of the playlist
                                        // the service is playing.
                                        if (!wasPlayingCurrentPlaylist
                                                || !isCurrent) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track's state comes from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves the entry as it is.
                                if (wasPlayingCurrentPlaylist
                                        && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound audio service only the pin and download reconciliation
                        // runs; no playback state is written.
                        final int trackCount = activity.playlist.size();
                        for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
                            AudioItem item = activity.playlist.getItem(trackIndex);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.containsEntry(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                    if (cacheItem.pinned) {
                                        boolean success = wifiConnected
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (!success) {
                                            activity.cacheService.setPinned(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean success = wifiConnected
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (success) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread. A cancelled task or a run with no change leaves the list
            // alone.
            if (!this.isCancelled()) {
                if (changed.booleanValue()) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Static, so every instance of the activity shares it; isParentReachable queries it.
     */
    private static boolean enabled = true;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Toolbar title colour from onToolbarSwatchReady, used as the music-control bar's background.
     */
    private int toolbarColor;
    /**
     * Layout of the track-info dialog, inflated once in onCreateDialog and filled in each time
     * onPrepareDialog runs for that dialog.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. Receivers and refreshPlaybackUi compare it with the
     * no-track string, and it is saved in instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and null before the first connection. Most playback actions check
     * it; some paths assume it is set when isPlayingCurrentPlaylist is true.
     */
    private AudioService audioService;
    /**
     * Cache service binding: set by cacheConnection. Where cacheService is null, several
     * context-menu actions start AudioCacheService with an intent instead.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * These receiver fields are non-null only while registered; onStart uses null to avoid
     * registering twice and onStop clears them after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheObserver;
    /**
     * Resolved from AppLabels in onCreate; used as the share text fallback.
     */
    int appLabelId = -1;
    /**
     * Ringtone request that waits for permission: the request code (1, 2 or 3) and the playlist
     * index. -1 in either means nothing is pending. They carry the request across the
     * write-settings screen and the storage-permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text shown instead of adding
     * another toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService so a second onStart does not bind again; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which context-menu entries are offered and are checked again when an
     * entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick sets: true makes the time visible, false hides it.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * playlist load and service connection completes second plays it and resets the field to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onCreate clears
     * it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onCreate; several methods use recycler without a null check and so rely on it.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; null when needsRefresh is false or before the options menu is created.
     */
    private MenuItem refreshItem;
    /**
     * A refresh animation requested before the menu existed; onCreateOptionsMenu replays it. Saved
     * in instance state.
     */
    private boolean refreshAnimating;
    /**
     * True when the playlist can be expanded, which keeps the refresh action in the options menu.
     */
    private boolean needsRefresh;
    /**
     * Whether the playlist comes from the playlist manager. onStop and onRestart check it before
     * saving or reloading.
     */
    private boolean playlistExpandable;

    /**
     * Set when the framework asks for a non-configuration instance, cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list shown by the adapter. After onServiceConnected it may be the same object the
     * service holds.
     */
    private Playlist playlist;

    /**
     * Track-info dialog state. onSaveInstanceState stores these and onCreate restores them, so the
     * dialog text survives recreation.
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
     * Item whose track info is being fetched for the progress dialog; onPrepareDialog reads it and
     * showTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose info fetch failed, used by isNewHtml to skip fetching it
     * again. volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    // Toggles the current time text to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick sets the current-time view from blinkOn and then flips the flag, so successive
        // ticks alternate visible and invisible; with no view the flag is left unchanged.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds share text for an item. Example: title "Song", album "A", artist "B", empty year
     * gives "Song (A, B)"; a remote item then gets " " plus its URI. With no title the URI alone
     * is used; a null item gives "". The text is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null
                    && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null)
                        && album.length() > 0;
                boolean hasArtist = (artist != null)
                        && artist.length() > 0;
                boolean hasYear = (year != null)
                        && year.length() > 0;
                // Brackets are added only when at least one of album, artist or year is non-empty,
                // so a bare title never gets "()".
                if (hasAlbum
                        || hasArtist
                        || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended, separated by a space only when a title is
                // already present.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null
                    && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Because of this wrapping the result's length depends on the listening_to string, not
        // only on the item.
        return getString(R.string.listening_to, text);
    }

    /**
     * True only for a non-null value that differs from the last failed stream URI. Example:
     * lastBadHtml is "u1"; "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String html) {
        return (html != null)
                && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch, then posts the dialog work to the handler, which was created when
     * the activity was, so removing the progress dialog and showing dialog 2 run on the main
     * thread even when a task callback calls this from another thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata track) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Dialog 3 is the progress dialog; removing it makes onPrepareDialog run again
                // when the next info request shows it.
                removeDialog(3);
                String shoutcast = "";
                // TrackMetadata.empty() is compared by reference, so only that exact object counts
                // as "no metadata".
                if ((track == null)
                        || track == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    // Title layout: item title, a blank line, then the stream's song title when it
                    // has one. Example: "Radio X", newline, newline, "Artist - Tune".
                    String eol = System.getProperty("line.separator");
                    if (track.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title
                                + eol
                                + eol
                                + track.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The stream block has five lines: online or offline (online for any non-zero
                    // value), current and unique listeners, peak, maximum and bitrate, separated
                    // by the platform line separator.
                    shoutcast = getString(track.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + eol + getString(
                                    R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners
                            )
                            + eol + getString(
                                    R.string.metadata_peak_listeners,
                                track.peakListeners
                            )
                            + eol + getString(
                                    R.string.metadata_max_listeners,
                                track.maxListeners
                            )
                            + eol + getString(
                                    R.string.metadata_bitrate,
                                track.bitrate
                            );
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // three sections; only title, stream details and description can show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * SHUFFLE only recolours the button and keeps its current drawable; SEQUENTIAL and any other
     * mode reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, updates the icon, stores the
     * mode in preferences and shows the message when it is non-empty. The menu passes null so no
     * toast appears; the shuffle button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service list is shuffled only when the activity has no list or hasSameOrder reports
        // a different order, so a list the activity has just shuffled is not shuffled a second
        // time.
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null)
                        || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf,
                // so the stored value must be a constant's name. commit writes synchronously.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // An empty or null message shows nothing.
        if ((message != null)
                && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable in the active colour, ALL_TRACKS the plain repeat
     * drawable in the active colour, and OFF or anything else the plain drawable in the inactive
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode playMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (playMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is updated first, then the activity's list, icon and preferences. The stored
     * name under REPEAT_MODE is what getRepeatMode and onPrepareOptionsMenu read later.
     */
    private void setRepeatMode(Playlist.RepeatMode playMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(playMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playMode;
        }
        updateRepeatIcon(playMode);
        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, playMode.name());
                editor.commit();
            }
        }
        if ((message != null)
                && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; the cancel listener
     * handles dismissal by back press or touch outside, so callers must reset their state in both
     * places.
     */
    private void showChoiceDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this activity's list. Buttons are looked up lazily because onStop or playTrack may
     * clear references.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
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
     * Below API 23 (Marshmallow) the permission is treated as held; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; Cancel, any other
     * button or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(
            message,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the settings page of this app only.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.r.n.b.musik.hip.hop");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                        break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm, matching the
     * context-menu groups. trackIndex is the playlist index of the chosen track. Both values
     * are parked in the pending fields so the permission callbacks can finish the job.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        // Parked before any dialog, because both the rationale dialog and
        // onRequestPermissionsResult read these fields later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission missing: show a rationale first when the platform suggests it,
        // otherwise request directly. The permission request code is the ringtone code, so
        // onRequestPermissionsResult can map it back to a ringtone type.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still holds the value stored on entry,
                                    // since only Cancel or dismissal clears it.
                                    ActivityCompat.requestPermissions(
                                            Audio501654.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode
                                    );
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
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission already held: set the sound at once and clear the pending values.
            // Example: code 2 with index 5 sets track 5 as the notification sound.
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
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm for the parked track index. Any
     * other code goes to the base class. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        switch (requestCode) {
            case 1:
            {
                // An empty result array, as from an interrupted request, counts as denied and
                // nothing is set.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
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
     * Null or empty messages are ignored. The toast is created once and its text replaced on each
     * call.
     */
    private void showToast(String message) {
        if ((message != null)
                && (message.length() > 0)) {
            // Create toast
            if (toast == null) {
                toast = Toast.makeText(Audio501654.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and missing views are skipped.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A swatch of -1 means none, so the active colour comes from the toolbar theme's primary
     * colour. Since -1 is also the int value of opaque white (0xFFFFFFFF), a pure white swatch is
     * treated the same way. The inactive colour is derived from the toolbar theme when there is
     * one.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            // No swatch: take the active color from the toolbar theme
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResourceId));
            }
        } else {
            activeColor = swatch;
        }
        // Without a toolbar theme the inactive colour equals the active one, so shuffle and repeat
        // indicators look the same on and off.
        inactiveColor = activeColor;
        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            // Derive the inactive color from the toolbar theme
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeResourceId), activeColor);
        }

        // Transport buttons, title and times take the active colour. Shuffle and repeat start in
        // the inactive colour; updateShuffleIcon and updateRepeatIcon recolour them from the
        // current mode.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored. The position is
     * used directly as the playlist index by playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids must match onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. The item id carries the row position. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null)
                && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add "Track Info" item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio; notification and
            // alarm entries have no such check.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio501654_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. When the telephony service is unavailable the device
     * is treated as phone-capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            phoneCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneCapable;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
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

    /**
     * Checks external storage, the playlist, the index and the track type, then hands the work to
     * SetRingtoneService, whose result comes back as a broadcast to SetRingtoneReceiver. Each
     * failed check shows a long toast and stops.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {

                    // Live streams cannot be saved as a sound; the toast names the requested sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    else if (!isPhoneCapable()) {
                        // Without a phone radio only the ringtone type is refused; notification
                        // and alarm sounds still go ahead.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                            return;
                        }
                    }

                    // The service gets the item, the playlist folder and the sound type as extras.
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
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. Only code 50 is handled here; every
     * result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
            {
                // The decision rests on canWriteSettings, not resultCode. When granted, the
                // request continues to the storage-permission step with the parked values;
                // otherwise they are cleared.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1)
                            && (pendingTrackIndex != -1)) {
                        saveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A title colour of -1 leaves the control bar's background unchanged; the text colour is
     * passed to applyThemeColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int textColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Leaves the time visible, so stopping the pause blink never leaves it hidden. Nothing happens
     * while either the blinker or the view is missing.
     */
    private void stopBlink() {
        if ((blinker != null)
                && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu; -1 or an unknown group
     * goes to the base class. A handled group that fails its checks breaks out and still returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Shows the progress dialog; its onPrepareDialog starts the metadata fetch for
                // pendingItem.
                case 6:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 1:
                {
                    if (ringtoneAllowed) {
                        // Writing system settings is checked first and then storage permission
                        // through saveWithPermission. Without write access the request waits for
                        // the settings screen. The same order is used for notification and alarm.
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                }
                break;
                case 2:
                {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                }
                break;
                case 3:
                {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                }
                break;
                case 4:
                {
                    // Shares the chosen track's text through a plain-text ACTION_SEND intent; a
                    // missing item or playlist shows a toast instead.
                    if (shareAllowed) {
                        Intent chooser = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Empty text falls back to "listening to" plus the app label.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }
                                chooser = new Intent(Intent.ACTION_SEND);
                                chooser.setType("text/plain");
                                chooser.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (chooser != null) {
                            startActivity(chooser);
                            return true;
                        }
                    }
                }
                break;
                // Download and then play: builds a PLAY intent for AudioService with the track
                // index, player type, playlist id, manager action prefix and optional title, plus
                // a pending LOAD intent for this playlist's file, and passes it to the cache
                // service to fire after the download.
                case 11:
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null)
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent, since PendingIntents that
                            // differ only in extras would otherwise match and one would replace
                            // the other.
                            int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.r.n.b.musik.hip.hop.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra(
                                    "com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio501654_PlaylistManager.getActionPrefix()
                            );
                            if ((title != null)
                                    && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                            }
                            // The load intent is wrapped with its own new request code, so it does
                            // not collide with the autoplay PendingIntent.
                            Intent loadIntent = Audio501654_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio501654_playlist.json"
                            );
                            autoPlayIntent.putExtra(
                                    "com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );
                            // Flags 0 means an existing PendingIntent with the same request code
                            // and matching intent would be reused.
                            PendingIntent pendingAutoplay = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingAutoplay != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingAutoplay
                                    );
                                } else {
                                    Intent intent = new Intent(
                                            "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                            audioItem.uri
                                    );
                                    intent.putExtra(
                                            "com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
                                            true
                                    );
                                    intent.putExtra(
                                            "com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT",
                                            pendingAutoplay
                                    );
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                                return true;
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
                // Download only: same checks as the autoplay entry, with AUTOPLAY false when the
                // service is not bound.
                case 12:
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null)
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // A bound cache service downloads directly and the intent below is
                            // skipped.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent(
                                    "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                    audioItem.uri
                            );
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
                                    false
                            );
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                case 13:
                {
                    // Cancelling requires a bound cache service; there is no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                {
                    playTrack(itemId);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16:
                {
                    // Pause acts only when the chosen row is the current track of the list the
                    // service is playing; otherwise nothing is sent.
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(itemId)) {
                        // The track is currently playing
                        audioService.startIndex = 0;
                        // Auto-resume is turned off so the service stays paused.
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
                case 17:
                {
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(itemId)) {
                        // The track is currently playing
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
                case 18:
                {
                    // Restart from the beginning: a track the service is playing is seeked to 0,
                    // and the saved progress in the cache is reset to 0 for any track when the
                    // cache service is bound.
                    if ((audioService != null)
                            && (playlist != null)) {
                        boolean changed = false;
                        if ((playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(itemId)) {
                            // The track is currently playing
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // The seek is made only for the current track; other rows just have
                            // their stored progress reset below.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(itemId),
                                        0
                                );
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Not playing but cached: only the stored progress is reset, and the
                            // list is redrawn.
                            cacheService.setProgress(
                                    playlist.getUri(itemId),
                                    0
                            );
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
                case 19:
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent(
                                    "com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                    audioItem.uri
                            );
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                default:
                    {
                        return super.onContextItemSelected(item);
                    }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Reached by every handled group that broke out, including ones whose checks failed, so
        // such selections are still consumed.
        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Sends a SAVE command for this activity's playlist file.
     */
    private void savePlaylist() {
        Intent save = new Intent(
            "com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.action.SAVE",
            null,
            this,
            Audio501654_PlaylistManager.class
        );
        save.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501654_playlist.json"
        );
        // The playlist travels through the manager's static current playlist, not the intent, so
        // it must be set before the service starts.
        Audio501654_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Records the first fully visible row, the player state name and the current track in
     * activity-private preferences; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int listIndex = (layoutManager != null)
                ? layoutManager.findFirstCompletelyVisibleItemPosition()
                : -1;
        // -1 means no row is fully visible; 0 is stored instead so the list restores to the top.
        if (listIndex == -1) {
            listIndex = 0;
        }
        // Activity-private preferences, separate from the named store used by getPrefs for shuffle
        // and repeat.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * True only when the service is bound and holds the same list as the activity; most playback
     * UI updates check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    // Hands the given playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist loaded) {
        // A null service or playlist does nothing.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called for its own effect before the comparison; its result is not used.
                Playlist.checkState();
                // When the service's list already equals the activity's, only the player state is
                // copied. When it differs and is not the same list as the loaded one, the method
                // returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service is actually playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is searched for in the loaded list, first as an
                    // item and then by URI. Example: service index -1, playing item found at
                    // position 2 of the loaded list gives index 2; a null current item gives -1.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Find the track that is currently playing
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf may miss an item whose fields changed on reload, so the URI
                            // lookup follows.
                            trackIndex = loaded.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Try by URI
                                trackIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // Not playing
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list carries the service's state, so the list rows show it.
                loaded.playerState = audioService.getState();
            }

            // Reached whenever the early return was not taken, including when the service had no
            // list.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Rebuilds the playback area from the service. The seek bar is looked up each time because
     * onStop clears it; without it nothing else updates.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // Not bound or playing another list: disabled bar at zero, both times "0:00", the no-track
        // title, no blink, list redrawn.
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;

        }
        // Duration, position and title are read only once the player is prepared; before that the
        // bar stays at zero.
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is refreshed from the service only when none is shown, or when it reads
            // no-track, so an error or blank title set by a broadcast is kept.
            if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int progressMsecs = audioService.getCurrentPosition();
            String time;
            // -1 means the position is unknown and shows as "0:00"; the same applies to the
            // duration below.
            if (progressMsecs != -1) {
                seekBar.setProgress(progressMsecs);
                time = TimeFormat.format(progressMsecs);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);

            int durationMsecs = audioService.getDuration();
            time = durationMsecs != -1
                    ? TimeFormat.format(durationMsecs)
                    : "0:00";
            setTotalTimeText(time);
            // Starts the once-a-second updater only while playing; progressUpdater re-posts itself
            // as long as playing continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags act; setProgress calls from broadcasts and the updater report
                // fromUser false, so they do not seek the player. The time text follows the drag
                // even when the service plays another list, but the seek is sent only for this
                // list.
                if (fromUser
                        && (audioService != null))
                {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String time = TimeFormat.format(progress);
                    setCurrentTimeText(time);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Buttons follow the service's playing flag, restricted again by isPlayingCurrentPlaylist
        // inside updatePlayControls.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Moves the seek bar and time text to the service position once a second. It stops
     * rescheduling itself as soon as the service stops playing, and does nothing while unbound or
     * after onStop cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormat.format(position);
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Re-posts with a one-second delay, 1000 ms, only while still playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Loads the content ad into the same layout onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and a fixed string argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Named private preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Keys for the stored repeat and shuffle mode names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Settings
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name, defaulting to OFF. valueOf throws on a name that is not a
        // constant. The playlist, service and OFF fallbacks run only when no preferences object is
        // returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the list's or service's
     * shuffle mode as fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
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
     * Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
     * expansion and a SAVED status a load of the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501654_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Maximum age of one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binding callback for AudioService. It stores the service, redraws the playback UI,
     * reconciles the activity's list with the service's list and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; if that reference is empty,
            // audioService stays null and the steps guarded by it are skipped.
            ServiceBinder s = (ServiceBinder)binder;
            audioService = (AudioService)s.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null)
                    && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }

            // When the service already holds this playlist, the activity and adapter switch to the
            // service's object so both sides share one list; a service with no or an empty list is
            // given the activity's list. A different non-empty service list is left alone.
            if ((playlist != null)
                    && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null)
                        && (servicePlaylist.size() != 0)) {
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
                    // startIndex is reset and auto-resume turned off whenever a list is handed
                    // over here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay runs only when the service is stopped, or paused on another list, so
                // playback already running is never interrupted. The request is consumed either
                // way.
                if (autoPlayTrack >= 0) {
                    boolean wasPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending request for the first track plays it without the stopped or paused
                    // check.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service: selects the cache by name and then asks the service
     * to load this activity's cache file if it has no such entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Both calls run on the object just obtained, so an empty service reference here
            // throws.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadIfNotFound("Audio501654_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Reads the player type, binds the audio service unless bound or binding, and registers the
     * three receivers on the local broadcast manager. Each registration is guarded by its null
     * field so a repeated onStart does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {

            // Set before bindService, so the unbind in onStop covers a binding that has not
            // connected yet.
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.r.n.b.musik.hip.hop.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the five service actions that AudioServiceReceiver tests.
        if (audioServiceReceiver == null) {

            IntentFilter audioServiceFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the state known before the service connection arrives; onServiceConnected redraws
        // again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
     * cancels the cache sync, unbinds, unregisters and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save does not overlap work
        // already in progress.
        if (playlistExpandable
                && !Audio501654_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background loop; onPostExecute then does not run.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is stopped before the view references are dropped; trackTitleView and seekBar
        // are found again lazily after restart.
        stopBlink();
        // Clear references to views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list index so it can be restored when this activity restarts
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3, the progress dialog, starts the
     * metadata fetch for pendingItem whenever it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Only filled while showingTrackInfo is set and the layout exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the "no title" string.
                        if ((trackInfoTitle == null)
                                || (trackInfoTitle.length() == 0)) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist here and then album, year, stream and description,
                    // shows its heading, separator and text only when its string is non-empty, and
                    // hides all three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; the restored offset comes from instance state.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Starts the fetch that ends in showTrackInfo, which removes this progress dialog and
            // shows dialog 2.
            case 3:
            {
                if (pendingItem != null) {

                    // Live streams use StreamInfoTask; other items use the asset or file metadata
                    // tasks.
                    if (pendingItem.type.isLiveStream())  {
                        // A stream that failed last time is not fetched again; its info is shown
                        // at once without stream metadata.
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onResult(final TrackMetadata track)
                                {
                                    // A null result counts as failure and records the URI so the
                                    // next request skips the fetch; success clears the record.
                                    if (track != null)
                                    {
                                        lastBadHtml = null;
                                    }
                                    else
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, track);
                                }

                                // Errors also record the URI and show the dialog without stream
                                // details.
                                @Override
                                public void onError(String html, int code) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };

                            // Read the stream's track info in the background
                            pendingItem = item;
                            // The task is kept in pendingTask so cancelling the progress dialog
                            // can cancel it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            // Known-bad stream: no fetch, only the item's own fields.
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {

                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        // Both callbacks show the dialog with empty metadata, so the fetched info
                        // does not appear in the dialog.
                        DialogCallback listener = new DialogCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                            public void onError() {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        // Asset paths are prefixed with the playlist folder, or the default asset
                        // folder when there is no playlist. Example: folder "music" and uri
                        // "a.mp3" give "music/a.mp3"; an empty folder leaves the uri unchanged.
                        if (item.isAsset()) {
                            // The file is an asset
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String fullPath = item.uri;
                                // A null or empty folder adds no prefix.
                                String storedFolder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                                if ((storedFolder != null)
                                        && !"".equals(storedFolder)) {
                                    fullPath = storedFolder + "/" + fullPath;
                                }
                                task.execute(getAssets().openFd(fullPath));
                            } catch (IOException exc) {
                                // When the asset cannot be opened, the fetch is dropped and the
                                // dialog is still shown, posted to the handler.
                                exc.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler == null) return;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        } else {
                            // The file is not an asset
                            FileInfoTask task = new FileInfoTask(listener);
                            // Non-asset items are read from their URI in the background.
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to get track info for
                    if (handler == null) return;
                    // With nothing pending, such as after a recreation where the fetch had
                    // finished, the progress dialog is just removed.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Builds dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null
                );

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag stops onSaveInstanceState and onCreate from treating
                        // the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

            }
            break;
            // Cancelling removes the dialog only when a task is running.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the fetch clears pendingItem too, so the dialog is not
                        // reopened after recreation.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh actions and restarts a
     * pending refresh animation; the base class gets the menu with extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar when visible; otherwise it is removed from the menu.
        if (shareMenuVisible) {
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
        // The refresh item exists only when needsRefresh is set; a refresh requested before the
        // menu existed starts now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base method gets the inflater and false as extra arguments.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled consume the event; the rest, including both shuffle entries, also
     * reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share:
            {
                // Share text order: the service's now-playing text when prepared, else the
                // playlist's current item, else the app label.
                String text = "";
                // The now-playing text is wrapped in listening_to unless it is empty or the
                // no-track string; a remote item's URI is appended after a space.
                if ((audioService != null) && audioService.isPrepared())
                {

                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }
                    text = nowPlayingText;

                    AudioItem currentItem = audioService != null ? audioService.getCurrentItem() : null;
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else
                {
                    // The playlist fallback needs a current index other than -1.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                // Still empty after both sources: "listening to" with the app label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;
            // Shuffle entries change the mode without a toast and leave handled false.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off:
            {
                // Repeat entries act only when a playlist exists; otherwise the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            // Saves the scroll position before rebuilding the list from resources.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();
                handled =  true;
            }
            break;
        }
        // Unhandled items go to the base class and its answer is returned.
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int groupId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(groupId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int groupId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        groupId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        groupId = R.id.repeat_mode_all;
                    break;
                    default:
                    break;
                }
                item = submenu.findItem(groupId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Handles clicks on the music control buttons
    @Override
    public void onClick(View view)
    {
        // Play hands the activity's list to the service and starts its current track. Pause and
        // stop send service actions. Previous and next go through the service only when it plays
        // this list; shuffle toggles and repeat cycles the stored mode.
        if (view != null) {
            int id = view.getId();
            // Play always hands the list over first, even when the service plays another list, so
            // the play action runs on this one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent autoplayIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // The current index may be -1 when no track has been chosen; a null playlist
                    // sends index 0.
                    int trackIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
                    autoplayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    startService(autoplayIntent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service moves to the previous track only when it plays this list; otherwise
                // only the list's current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Nothing plays here; the next play click starts from the new current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL, each with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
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
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
                // its toast.
                Playlist.RepeatMode playMode = getRepeatMode();
                switch (playMode) {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                    break;
                }
            }
        }
    }

    /**
     * Sends a LOAD command for this activity's playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMiliSeconds) {
        Intent load = new Intent(
            "com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.action.LOAD",
            null,
            this,
            Audio501654_PlaylistManager.class
        );
        load.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501654_playlist.json");
        // onCreate passes one day or 0, and onRestart passes one day.
        load.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMiliSeconds
        );
        startService(load);
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager: a new list with
     * this activity's path, modes and owner class is set as the manager's current playlist, then
     * the EXPAND command names the four arrays.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(
            "com.r.n.b.musik.hip.hop.Audio501654.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio501654_PlaylistManager.class
        );
        // The list is built in this process and reaches the manager through its static current
        // playlist, so it must be set before startService.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501654/playlist_939981_647135_501654";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501654_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays give, per track, the file, title, description and type, matched by
        // position.
        expand.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio501654_track_files);
        expand.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio501654_track_titles);
        expand.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio501654_track_descriptions);
        expand.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio501654_track_types);
        expand.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501654_playlist.json");
        // The manager saves after expanding, so PLAYLIST_EXPANDED in the receiver does not save
        // again.
        expand.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // The spinner stops when the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current list, scrolls to the saved row and then runs pending
     * autoplay if the service is already bound; onServiceConnected handles the other order.
     */
    private void refreshPlaylistView() {
        if (recycler == null) return;

        // The adapter is created once, with the activity as all three listeners; later calls only
        // swap its list.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501654));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position saved by savePlaybackState, defaulting to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits for both a playlist and a bound service.
        if ((playlist == null)
                || (audioService == null)) return;

        // Plays the requested track only when the service is stopped, or paused on another list;
        // the request is consumed either way.
        if (autoPlayTrack >= 0) {
            boolean wasPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // Same condition for the first-track request.
            boolean wasPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only when one of the autoplay branches ran.
        autoPlayPending = false;
    }

    /**
     * Makes the index current in the activity's list and, when the adapter has an item there and
     * the service is bound, starts the service playing it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter, so the index must be an adapter position that
        // matches the list.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(index)
                : null;
        // Without a service the track only becomes current; nothing plays.
        if ((item != null)
            && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent autoPlayIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
            startService(autoPlayIntent);
            // The title view reference is dropped and found again by the next setTrackTitle.
            trackTitleView = null;
            // If not bound, binding with the play intent lets onServiceConnected redraw; otherwise
            // the UI is redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                    autoPlayIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                );
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Saves track-info dialog state, the last failed stream URI, refresh flags and the title text;
     * onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can treat the fetch as still pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is not saved under its key.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the flag before handing back the base class's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Content hook from the base activity, which supplies the audio layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds views, restores dialog and refresh state, records any autoplay request and obtains
     * the playlist, either directly from resources or through a LOAD command to the playlist
     * manager.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Must come before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501654_activity_title);

        // The stub is replaced by the music-control layout. An inflated id of -1 (View.NO_ID)
        // leaves the inflated layout's own view id unchanged.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With no id override, onToolbarSwatchReady finds the control bar by the id set in the
            // inflated layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton iv = (ImageButton)findViewById(R.id.prev);
        if (iv != null) {
            iv.setOnClickListener(this);
        }

        iv = (ImageButton)findViewById(R.id.next);
        if (iv != null) {
            iv.setOnClickListener(this);
        }

        iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setOnClickListener(this);
        }

        iv = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setOnClickListener(this);
        }

        // recycler is used without null checks elsewhere, so the layout must contain this view.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The label id is resolved only once.
        if (appLabelId == -1)
        {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Set when track info was showing or being fetched
        boolean trackInfoPending;
        // Restores the track-info fields and flags saved by onSaveInstanceState; trackInfoPending
        // is true when the info dialog was open or a fetch was still running.
        if (state != null)
        {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, so the info is treated as
            // pending.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            needsRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The autoplay extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        Intent intent = getIntent();
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A first-track request is never carried over from an earlier instance.
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it; a fixed list is built
        // here from the resource arrays.
        if (!Audio501654_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list must come from the manager depends on the track type and file
            // arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio501654_track_types,
                    R.array.Audio501654_track_files
            );
            if (playlistExpandable) {
                needsRefresh = true;
                // One day, 86,400,000 ms, normally; 0 when the info dialog was open or its fetch
                // was pending.
                long settingsRestoreMaxAgeMilliSeconds = (!showingTrackInfo && !trackInfoPending)
                    ? 24 * 60 * 60 * 1000 /* 1 day */
                    : 0;
                loadPlaylist(settingsRestoreMaxAgeMilliSeconds);
            } else {
                // Fixed list: built synchronously from the four arrays with the stored modes and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501654/playlist_939981_647135_501654";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(
                        this,
                        R.array.Audio501654_track_files,
                        R.array.Audio501654_track_titles,
                        R.array.Audio501654_track_descriptions,
                        R.array.Audio501654_track_types
                );
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Manager busy: on a fresh start the expandable and refresh flags are computed again,
            // since there is no saved state to restore them; the result arrives by broadcast once
            // onStart registers the receiver.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio501654_track_types,
                    R.array.Audio501654_track_files
                );
                needsRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner.
            if (Audio501654_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Rotation is recorded when the display is available.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotationValue = display.getRotation();
        }

        // Default theme colours apply until onToolbarSwatchReady passes real ones.
        applyThemeColors(-1);
    }

}
