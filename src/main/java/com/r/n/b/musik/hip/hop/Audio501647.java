/*
 * Shows one audio playlist in a RecyclerView above a bar of player controls, and drives playback
 * through a bound AudioService. onStart binds the service and registers local receivers for
 * player, playlist-manager and ringtone broadcasts, and onStop saves the playlist, unbinds and
 * unregisters them, so the two callbacks must stay paired. The playlist is either built at once
 * from resource arrays or, when those arrays make it expandable, loaded or expanded by the
 * playlist-manager service, which returns it through a shared static and a broadcast. Once the
 * service connects, both sides are reconciled: the service either gets the activity's playlist or
 * hands back its own copy of the same one. Each track has a context menu for ringtone,
 * notification and alarm sounds, sharing, track info and cache actions, and the shuffle and repeat
 * modes are kept in a named SharedPreferences file.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so every control and playlist row routes back
 * into the methods below.
 */
public class Audio501647 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Fields *****************************************************************

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Saved state
    boolean showingTrackInfo;
    /**
     * hasNewHtml treats a stream URI equal to this value as not new, and onPrepareDialog then
     * shows the info dialog with empty metadata instead of querying the stream; the value is
     * carried across recreation in the saved-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * Non-null while track info is being fetched for this item. onPrepareDialog reads it to pick
     * the fetch path, onSaveInstanceState stores it as a Parcelable, and showTrackInfo, the
     * progress dialog's cancel handler and onDestroy clear it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Set when the refresh action should show its expanded progress view but the options menu has
     * not been built yet; onCreateOptionsMenu expands the item then, and collapseRefreshItem
     * clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists, which are the only ones the playlist manager can expand again.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track type and file arrays. When true, the playlist goes through the
     * playlist manager: it is loaded in onCreate, reloaded or re-expanded in onRestart, and saved
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the
     * dialog's ScrollView, onPrepareDialog posts a scroll back to it, and showTrackInfo resets it
     * to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * These strings are written by fillTrackInfo and read by onPrepareDialog. A null or empty
     * value hides the matching heading, divider and text row, except for the title, which falls
     * back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * -1 means not looked up yet. onCreate fills it from AppLabels once, and the share paths use
     * it to build the fallback listening_to text.
     */
    int appLabelId = -1;
    /**
     * Together with pendingTrackIndex, this remembers a ringtone, notification or alarm request
     * (context-menu group 1, 2 or 3) while the user goes through a permission dialog or the system
     * settings screen. -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Inflated once in onCreateDialog for the track-info dialog. onPrepareDialog fills its rows,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The running metadata task. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears the field.
     */
    MetadataTask trackInfoTask;

    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;

    // Player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toolbar swatch colour given by onToolbarSwatchReady, reused as the background of the
     * music-controls bar.
     */
    private int toolbarColor;

    /**
     * Created lazily and then reused by showToast, so quick shuffle or repeat changes replace the
     * text of one toast instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Used by refreshPlaylistAdapter to scroll back to the saved row and by savePlaybackState to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Set in cacheServiceConnection. When it is null, the cache actions in onContextItemSelected
     * send an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The activity's own playlist. It can be replaced by the playlist manager's result or by the
     * service's copy when the two are the same playlist, so other code must not hold a stale
     * reference to it.
     */
    private Playlist playlist;

    /**
     * ARGB white at alpha 0xdf (223 of 255), used until applyThemeColors replaces both colours
     * from the toolbar theme or the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set to true when the activity retains state across a configuration change, and reset to
     * false in onPause.
     */
    private boolean configChanging;
    /**
     * serviceBound and serviceStarting together guard bindService in onStart: serviceStarting
     * covers the gap between the bindService call and onServiceConnected, and onStop unbinds if
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * When true, a newly available playlist starts at track 0. refreshPlaylistAdapter and the
     * service connection test it after any autoplay request, and clear it once acted on.
     */
    private boolean needPlaylistLoad;
    /**
     * Feature switches: the first four decide which entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected honours, and the last decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // View
    protected RecyclerView recyclerView;
    /**
     * These views are looked up lazily. onStop nulls seekBar and trackTitleView, so the next
     * refresh finds them again in the current layout.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Flipped by blinkTask on every tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * The refresh action item, or null when the menu is absent or has no refresh action.
     * expandRefreshItem and collapseRefreshItem use it as a progress indicator while the playlist
     * expands.
     */
    private MenuItem refreshItem;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop; a null field
     * means it is not registered, which stops a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts reach only receivers in this app process, and all three receivers are
     * registered through this instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    // AsyncTasks
    private Audio501647.CacheSyncTask cacheTask;

    // Timers
    private final Handler handler = new Handler();

    // Miscellaneous
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation so
     * a rotation does not replay it. -1 means none, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    // Nested Classes *********************************************************
    final class CacheSyncTask extends AsyncTask {
        /**
         * The background pass reads playlist, audioService and audioCacheService through this
         * reference, not through an enclosing instance.
         */
        Audio501647 activity;

        /**
         * Brings each playlist item's cache entry in line with the files on disk and with the
         * service's playback state, and returns Boolean true when any entry changed. Entry checks
         * use isCachedFile, which checks that a cache file exists. A pinned entry whose file is
         * missing is unpinned, and an unpinned DOWNLOADED entry is pinned if its file exists and
         * reset to NONE if not. With no network, isCachedFile is not consulted at all.
         */
        @Override
        protected Object doInBackground(Object... params) {

            /* If a playlist is loaded and cache service is active read
                current state of any cache files and update as needed.
             */

            if (activity.playlist == null || activity.audioCacheService == null) {
                // Returning false makes onPostExecute skip the adapter refresh.
                return new Boolean(false);
            }

            // Network and Wi-Fi state are sampled once, so every item in this pass is judged
            // against the same conditions.
            boolean networkAvailable = NetworkUtils.isAvailable();
            boolean wifiAvailable = NetworkUtils.isWifiConnected();
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;

            /*
                Enumerate the current playlist and verify that each item
                that is supposed to be in the cache or registered with the
                cache service actually is. Fix each item as we go to make
                sure that the cached item is consistent with its on-disk
                file.
            */

            if (activity.audioService != null) {
                // The playing track only counts when the service holds this same playlist.
                // Otherwise an empty item stands in, so isSameAs has something to compare
                // against.
                boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem playingTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // Checking isCancelled on every iteration lets a cancel(true) from onStop end the
                // scan between items.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    // Matches the service's current track. When another playlist is playing, the
                    // empty item stands in, so this stays false for every row.
                    boolean playingItem = audioItem.isSameAs(playingTrack);
                    // Only items already known to the cache service are touched; items without an
                    // entry are left alone here.
                    if (cacheService.containsEntry(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);

                        // Pinned entries only need a check that the file is still there. Unpinned
                        // entries that claim DOWNLOADED are pinned or reset below.
                        if (cacheItem.pinned) {
                            boolean isCachedFile = (networkAvailable && activity.isCachedFile(cacheItem.fileName));
                            if (!isCachedFile) {
                                // File doesn't exist or can not be downloaded.
                                cacheService.setPinned(uri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedFile = (networkAvailable && activity.isCachedFile(cacheItem.fileName));
                                if (isCachedFile) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        // QUEUED entries start downloading only on Wi-Fi and only for
                        // downloadable, non-live tracks. A PLAYING or STREAMING mark on any item
                        // that is not the service's current track becomes STOPPED, which clears
                        // stale marks left by earlier playback.
                        CacheItem.CacheState currentState = cacheItem.state;
                        if (wifiAvailable && (currentState == CacheItem.CacheState.QUEUED)) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                cacheService.download(audioItem.uri);
                            }
                        } else if ((currentState == CacheItem.CacheState.PLAYING
                                || currentState == CacheItem.CacheState.STREAMING)
                                && (!playlistPlaying || !playingItem)) {
                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // Update the status of the current file if needed.
                    if (playlistPlaying && playingItem) {
                        // The current track's entry is set to STREAMING or PLAYING while the
                        // service plays it, and to PAUSED while it is paused; any other service
                        // state leaves the entry unchanged.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Audio service not started, but playlist loaded.
                // Just check for cached files that are gone.
                int count = activity.playlist.size();
                // Same file checks as above but without playback state, because no service is
                // connected to report what is playing.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    if (cacheService.containsEntry(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);

                        if (cacheItem.pinned) {
                            boolean isCachedFile = (networkAvailable && activity.isCachedFile(cacheItem.fileName));
                            if (!isCachedFile) {
                                // File doesn't exist or can not be downloaded.
                                cacheService.setPinned(uri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedFile = (networkAvailable && activity.isCachedFile(cacheItem.fileName));
                                if (isCachedFile) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can cast the untyped result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass finished, changed something, and the RecyclerView
         * still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }  /* CacheSyncTask */

    /**
     * Named preference file shared by the shuffle and repeat settings. It is distinct from
     * getPreferences, which refreshPlaylistAdapter and savePlaybackState use for the list position
     * and playback state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name and defaults to SEQUENTIAL when nothing is stored; a
     * stored "SHUFFLE" gives ShuffleMode.SHUFFLE. The fallback chain below runs only when prefs is
     * null, trying the playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleString = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum valueOf throws IllegalArgumentException for a name with no matching constant,
            // so the stored value must be one written by setPlaylistMode.
            result = Playlist.ShuffleMode.valueOf(shuffleString);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same lookup as getPlaylistMode for the repeat mode, written by setRepeatMode under
     * REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatString = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * When the service is playing this activity's playlist, the values come from the service;
     * otherwise the controls are reset to a no-track state. The seek bar is looked up again each
     * time because onStop discards it.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are read only after the service reports the track as
                // prepared; before that, the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when the title view is not
                    // cached yet, no status text exists, or the status is no_track. A title set by
                    // a receiver, such as an error message, survives a refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet, and the bar and label then show 0
                    // and 0:00. The same -1 check applies to the duration below.
                    int offset = audioService.getCurrentPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        String timeText = TimeFormat.format(offset);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    String totalTimeText = (totalTime != -1)
                            ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTime(totalTimeText);

                    // Starts the one-second polling loop only while playing; progressUpdater keeps
                    // rescheduling itself until isPlaying turns false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                //---event handling for the seekbar---
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags count. Seeking is sent to the service only while it
                        // still plays this playlist, but the time label follows the thumb either
                        // way.
                        if (fromUser && audioService != null) {
                            if (Audio501647.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormat.format(progress);
                            setCurrentTime(timeText);
                        }
                    }
                });

                // updatePlayPauseButtons also checks isPlayingPlaylist, so the pause button shows
                // only for this activity's playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset branch: no service, or the service is playing another playlist. The bar is
                // disabled, times and title go back to defaults, blinking stops, and the list is
                // redrawn so row states drop any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // recyclerView is set in onCreate, and this line relies on that having happened
                // before any refresh.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the seek bar's message queue once a second while the service is playing, and stops
     * by not rescheduling itself once playback ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) { // Is a valid position.
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The next tick is scheduled only while playing, so a pause ends the loop, and
                    // refreshPlayerUi starts it again on resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips blinkOn. startBlinking and
     * stopBlinking drive the timer from the Paused and other playback states.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Public Methods *********************************************************

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, which can come from an unbound row, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            String event = getEventName();
            String label = getActivityTitleForAnalytics();
        }
    } // onItemClick

    /**
     * The track index is used as each menu item's id, so onContextItemSelected gets the index back
     * from getItemId, and the group number selects the action: 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share, 6 track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Returns with an empty menu when there is no playlist or the index is out of range.
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(id);

        // Track info is offered only for a real item, whose title becomes the menu header.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio; hasPhoneService treats a missing
        // TelephonyManager as present.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    // Protected Methods ******************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501647_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The user comes back from the system write-settings screen. If the permission is now granted
     * and a request is still pending, that request is replayed; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must be set, because setRingtoneOrSound needs the group and the
                    // track index together.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneOrSound(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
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
     * Routes each transport and indicator button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this activity's playlist before the play intent, so the index
                // in the intent refers to this list. The index is 0 when no playlist exists.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                startService(intent);

                String event = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself.
            // Otherwise only the local selection moves and the list is redrawn to show it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // The toast text names the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
            }
        }
    } // onClick

    /**
     * The item id holds the track index and the group id selects the action. Groups 1 to 4 and 6
     * are handled in the first switch and return true. Groups 11 to 19 (cache, playback and rewind
     * actions) go through the second switch, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        int groupId = item.getGroupId();
        AudioItem audioItem = null;

        // -1 is the default item id, used by items that did not come from a per-track menu, so
        // they go straight to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        /*
         *  Handle any locally provided context menu items.
         */

        boolean handledGroup = true;

        // handledGroup starts as true and only the default case clears it, which lets every local
        // group return true after the switch.
        switch (groupId) {
            // Groups 1 to 3 first need permission to change system settings. Without it,
            // requestWriteSettingsPermission stores the request and sends the user to the settings
            // screen, and onActivityResult resumes it.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the selected track as plain text through ACTION_SEND. A missing playlist or
            // item gives an error toast and no share sheet.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemText = formatNowPlaying(audioItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabelId));

                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
            // that suits the track type.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Show the user we're retrieving the track info.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            default:
                handledGroup = false;
                break;
        }

        if (handledGroup) {
            return true;
        }

        boolean trackEvent = false;

        // Groups here drive caching and playback. trackEvent records whether the action started
        // playback or a download-and-play.
        switch (groupId) {
            // Download-then-play works only for downloadable, non-live tracks. It builds a PLAY
            // intent for AudioService and wraps it in a PendingIntent, which the cache service
            // receives with the download request.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // A fresh IdGenerator number is used as the request code, so this
                            // PendingIntent does not match or replace one made for another track.
                            int notificationId = IdGenerator.next();

                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

                            if (playlistCopy != null) {
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }

                            String prefix = Audio501647_PlaylistManager.getActionPrefix();
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                            }

                            // A nested pending LOAD intent for the saved JSON playlist rides
                            // along, so the service can reload the playlist if it starts without
                            // one.
                            Intent loadIntent = Audio501647_PlaylistManager.createLoadIntent(
                                    this, "Audio501647_playlist.json");
                            PendingIntent playlistIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                                    playlistIntent);

                            // If no PendingIntent is obtained, the break leaves trackEvent false
                            // and starts nothing.
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, notificationId,
                                            intent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }

                            // When the cache service is bound, it is called directly. Otherwise
                            // the DOWNLOAD intent starts it with the same URI, AUTOPLAY set to
                            // true, and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Cache service is not started. Send it
                                // an intent so it starts.
                                Intent startCacheIntent = new Intent(
                                        "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                        audioItem.uri);
                                startCacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
                                        true);
                                startCacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(startCacheIntent);
                            }
                            trackEvent = true;
                        }
                    }
                }
                break;
            // Download only, with no autoplay. As with group 11, live streams and non-downloadable
            // items are skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen track, through playTrack.
            case 14:
            case 15:
                playTrack(trackIndex);
                trackEvent = true;
                break;
            // Pause (16) and stop (17) act only when this track is the service's current track in
            // the same playlist. Auto-resume is switched off first, so the service does not
            // restart it.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind. If the track is the service's current one, playback seeks to 0 and its
            // cached progress is cleared. Otherwise only the cached progress is reset. The list is
            // redrawn in either case.
            case 18:
                boolean resetCache = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        resetCache = true;
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setProgress(uri, 0);
                        }
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        audioCacheService.setProgress(uri, 0);
                        resetCache = true;
                    }

                    if (resetCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, directly or through a DELETE intent to
            // AudioCacheService when that service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            String event = getEventName();
            String label = getActivityTitleForAnalytics();
        }

        return true;
    } // onContextItemSelected

    /**
     * Order matters here: the controls are inflated and wired, the RecyclerView is set up, saved
     * state is restored, and only then is the playlist built or requested. refreshPlaylistAdapter
     * therefore finds the RecyclerView and layout manager already in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure instance fields.

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501647_activity_title);

        // The controls bar is inflated into the stub. If inflation yields no view, the stub is
        // hidden.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids from the inflated layout, so the lookups below find the play,
            // pause, prev, next and indicator views.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need the click listener.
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Setup the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize allows the RecyclerView to skip re-measuring itself when adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks up the label only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Restore state
        boolean trackInfoPending = false;
        // Restores the dialog and title state written by onSaveInstanceState. A track-info dialog
        // that was showing, or a fetch that was under way, marks track info as pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending later forces a fresh playlist load (max age 0), so the dialog's
            // track comes from current data.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored at once, so the bar does not flash no_track before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on first creation; after a rotation savedInstanceState
        // is non-null and the track is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Without a managed playlist, either load and expand it through the
        // playlist manager or build the built-in playlist immediately.

        needPlaylistLoad = false;

        // While the manager is not loading, an expandable playlist is loaded through it, and
        // any other playlist is built from the resource arrays at once.
        if (!Audio501647_PlaylistManager.isLoading(this)) {
            // Expandable playlists are requested from the playlist manager, and the LOADED or
            // NOT_LOADED broadcast completes the setup later. Other playlists are built
            // synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio501647_track_types,
                    R.array.Audio501647_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old may
                // be reused. While track info is pending, the limit drops to 0.
                long maxAgeMilliSecs = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMilliSecs = 0L;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Built-in playlist: files, titles, descriptions and types come from parallel
                // resource arrays, and the current shuffle and repeat modes are applied before
                // build.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501647/playlist_939981_647135_501647";
                builder = builder.fromResources(this,
                        R.array.Audio501647_track_files,
                        R.array.Audio501647_track_titles,
                        R.array.Audio501647_track_descriptions,
                        R.array.Audio501647_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only set the playlist status on first creation.
            if (savedInstanceState == null) {
                // While the manager is busy, the flags are set only on first creation, because a
                // recreated activity has them restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio501647_track_types,
                        R.array.Audio501647_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is under way, the refresh action shows progress, or is marked to do
            // so once the menu exists.
            if (Audio501647_PlaylistManager.isExpanding(this)) {
                expandRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the toolbar theme, since no swatch colour exists yet.
        applyThemeColors(-1);
    } // onCreate

    /**
     * Managed dialogs: the activity caches what this returns for each id, and onPrepareDialog runs
     * before every show to fill in the current data.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its rows and ScrollView.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                return new AlertDialog.Builder(this)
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
            // Indeterminate progress shown while track info is fetched.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog
                // builds a new one.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share action is shown as an action button when enabled and removed otherwise. The
     * refresh item is kept only for expandable playlists, and a progress expansion requested
     * before the menu existed is applied here.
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    } // onDestroy

    /**
     * Items that set actionBarItem return true. The shuffle items do not set it, so their result
     * comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionBarItem = false;

        switch (item.getItemId()) {
            // This handler shows no_current_track in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                actionBarItem = true;
                break;
            // The list position and playback state are saved before expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                actionBarItem = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionBarItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionBarItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionBarItem = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                actionBarItem = true;
                break;
            case R.id.share:
                // If a track is prepared, share its now-playing text.
                // Otherwise use the selected track of the playlist.

                String itemText = "";
                // With a prepared track, the text is listening_to built from the service's
                // now-playing text, unless that text is empty or no_track. For a remote item the
                // URI is appended after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String tag = audioService.getNowPlayingText();

                    if (tag != null &&
                            tag.length() > 0 &&
                            !tag.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, tag);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }

                        itemText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared track, the playlist's current item is formatted by
                    // formatNowPlaying.
                    AudioItem audioItem = playlist.getCurrentItem();
                    itemText = formatNowPlaying(audioItem);
                }

                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);

                actionBarItem = true;
                break;
        }

        if (actionBarItem) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    } // onOptionsItemSelected

    /**
     * Persists the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playback state.
        savePlaybackState();

        // Resets the flag set in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields before each show, or starts the
     * metadata fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Rows are filled only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Artist, album, year, stream status and description each follow one pattern:
                    // a non-empty value shows the heading, divider and text, and an empty or null
                    // value hides all three.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once laid out.
                            final ScrollView a =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (a != null) {
                                a.post(new Runnable() {
                                    public void run() {
                                        a.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the fetch path by track type: live streams are queried over the network, asset
            // tracks are read through an asset file descriptor, and other tracks are read by URI.
            // Each task gets a listener built from this activity and the track.
            case DIALOG_GET_TRACK_INFO:
                if (gettingTrackInfoItem != null) {
                    final AudioItem track = gettingTrackInfoItem;

                    // For a live stream, the query runs only when hasNewHtml reports the URI as
                    // new.
                    if (track.type.isLiveStream()) {
                        // Stream: query the stream's metadata.
                        if (hasNewHtml(track.uri)) {
                            // The item is set again before the task starts, because the task's
                            // listener works from this state.
                            gettingTrackInfoItem = track;

                            Audio501647$16 metadataListener =
                                    new Audio501647$16(this, track);
                            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(
                                    track.uri
                            );
                        } else {
                            // TrackMetadata.empty() makes fillTrackInfo skip the stream fields, so
                            // the dialog shows only the title and description.
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    } else {
                        // File track: read its tags.
                        gettingTrackInfoItem = track;

                        Audio501647$17 fileInfoListener = new Audio501647$17(this, track);

                        // The asset path is prefixed with the playlist folder when one is set.
                        if (track.isAsset()) {
                            // Asset tracks are read through an AssetFileDescriptor, so the asset
                            // path must resolve inside the APK.
                            AssetMetadataTask assetTask = new AssetMetadataTask(
                                    fileInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                String folder = track.uri;
                                // The path is built from the playlist's folder, or ASSET_FOLDER
                                // when there is no playlist. With folder "music" and URI "a.mp3"
                                // it becomes "music/a.mp3"; a null or empty folder leaves the URI
                                // alone.
                                String assetFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    folder = assetFolder + "/" + track.uri;
                                }
                                assetTask.execute(
                                        getAssets().openFd(folder)
                                );
                            } catch (final IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable built from this activity and the track is posted
                                // through the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio501647$18(this, track));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(
                                    fileInfoListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(
                                    track.uri
                            );
                        }
                    }
                } else {
                    // With no item to fetch, for example after a restore without one, a runnable
                    // built from this activity is posted instead.
                    if (handler != null) {
                        handler.post(new Audio501647$19(this));
                    }
                }
                break;
        }
    } // onPrepareDialog

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects getPrefs rather than the last click.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The default of repeat_mode_off is used only if the switch matches no case.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    /**
     * The request code is the context-menu group passed by setRingtoneOrSound. Group 3 is the
     * alarm, which setRingtone takes as type 4, while groups 1 and 2 pass through unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, so a denied permission does not
        // leave a stale request behind.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable playlist is shown again, the manager's status decides what happens:
     * EXPANDED triggers a fresh expansion, SAVED reloads with the one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus currentStatus = Audio501647_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is sampled only while the dialog is meant to be visible; otherwise the
        // previous value of trackInfoScrollY is kept but not stored.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    } // onSaveInstanceState

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = null;

        // The player type is read from the stored preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if no binding exists or is in progress. BIND_AUTO_CREATE creates the service
        // if needed, and onServiceConnected finishes the setup later.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null, so onStart, which can run many
        // times, never registers one twice.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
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
            intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so the controls first show the reset state;
        // onServiceConnected refreshes them again once the binder arrives.
        refreshPlayerUi();
    } // onStart

    /**
     * Order of teardown: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache pass, unbind, unregister the receivers, then drop the cached
     * views and collapse the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps this save from overlapping one the
        // manager has already started.
        if (playlistExpandable
                && !Audio501647_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only serviceStarting is set also releases a bind whose connection has not
        // arrived yet.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // These views are dropped so the next onStart or refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshItem();
    } // onStop

    /**
     * -1 means no swatch colour. The controls bar background changes only for a real colour, but
     * the theme colours are reapplied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int handlerColor) {
        if (color != -1) {
            // Save so we can change view colors in any views that this
            // activity shares with the Toolbar.
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(handlerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Private Methods ********************************************************

    private void applyThemeColors(int handlerColor) {
        // -1 means use the primary colour of the toolbar theme, if the attribute resolves to a
        // theme; otherwise the given colour is used.
        if (handlerColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0x0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = handlerColor;
        }

        // The inactive colour starts equal to the active colour and is replaced by the theme's
        // inactive variant when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0x0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        // Transport buttons and time labels get the active colour. The shuffle and repeat
        // indicators start inactive until updateShuffleIcon and updateRepeatIcon recolour them for
        // the current mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    } // applyThemeColors

    /**
     * Before API 23 (Marshmallow) the settings permission is granted at install time, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clearing startProgressWhenReady stops a later onCreateOptionsMenu from expanding the item
     * again.
     */
    private void collapseRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio501647_PlaylistManager.class);
        // The skeleton playlist carries the path, modes and owner but no tracks; the manager fills
        // it from the resource ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501647/playlist_939981_647135_501647";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before the intent is sent, so the manager finds this skeleton as its current
        // playlist.
        Audio501647_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501647_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501647_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501647_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501647_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501647_playlist.json");
        // Asks the manager to save the expanded playlist, which lets a later LOAD reuse it.
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshItem();
    } // expandPlaylist

    /**
     * If the refresh item does not exist yet, the expansion is deferred through
     * startProgressWhenReady.
     */
    private void expandRefreshItem() {
        boolean delay = false;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            delay = true;
        }

        startProgressWhenReady = delay;
    }

    /**
     * A null URI is never new, and a URI equal to lastBadHtml is not new either.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone radio; a null manager is treated as having
     * one.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type codes used by setRingtone (1 ringtone, 2 notification sound, 4 alarm
     * sound) to display names. Any other code throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created with empty text once, and its text is replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs this activity's playlist. Most UI
     * updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service already holds a playlist that is the same playlist but not equal to the field, the
     * current position is carried over. If it holds a different playlist, the method returns
     * without handing anything over.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.checkState();

                // Compares with the field this.playlist. Both callers assign the field to the
                // argument first, so here the field and the argument are the same object.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    // A different playlist means the service is busy with other content, so it is
                    // left alone.
                    if (!oldPlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int position = oldPlaylist.getCurrentIndex();

                    // The old current index is trusted only if its item matches the service's
                    // current item. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by URI. For example, a track moved from index 3 to 5 is
                    // found at 5.
                    if (position == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = playlist.indexOf(audioItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }

                // The new playlist records the service's playback state before the service takes
                // it over.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    } // mergePlaylist

    /**
     * Builds share text. A title with album, artist and year gives "T (A, R, Y)", with missing
     * parts left out, and a title alone gives "T". A remote item gets its URI appended, and an
     * untitled item falls back to its URI. The result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String itemText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // present.
                if (haveAlbum || haveArtist || haveYear) {
                    itemText = title + " (";
                    if (haveAlbum) {
                        itemText += album;
                        if (haveArtist) {
                            itemText += ", " + artist;
                        }
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    } else if (haveArtist) {
                        itemText += artist;
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    } else if (haveYear) {
                        itemText += year;
                    }

                    itemText += ")";
                } else {
                    itemText += title;
                }

                // For remote items the URI is appended after a space.
                if (audioItem.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }

                    itemText += audioItem.uri;
                }
            } else {
                // Untitled items fall back to their URI, or stay empty when there is none.
                String uri = (audioItem.uri != null ? audioItem.uri : "");
                if (uri != null && uri.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }

        // Even an empty itemText is passed through listening_to.
        itemText = getString(R.string.listening_to, itemText);

        return itemText;
    } // formatNowPlaying

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMilliSecs. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.action.LOAD", null,
                this, Audio501647_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501647_playlist.json");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    } // loadPlaylist

    /**
     * Redraws both indicators from the stored modes, not from the playlist object.
     */
    private void refreshControlIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
     * saved row. If the service is connected, it may also start a requested track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio501647));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Uses the activity's own preferences, where savePlaybackState writes listIndex; 0 is used
        // when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An autoplay track starts only when the service is stopped, or paused on another
            // playlist, so active playback is not interrupted. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(audioServicePlaylist);

                // needPlaylistLoad follows the same rule but starts at track 0.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (needPlaylistLoad) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(audioServicePlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, needPlaylistLoad is left untouched.
                return;
            }

            needPlaylistLoad = false;
        }
    } // refreshPlaylistAdapter

    /**
     * Stores the request, explains the need in a dialog, and on OK opens the system screen for
     * this package. Cancel, any other button, and dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result comes back through onActivityResult with
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Resets position only, leaving the duration label alone.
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
     * Writes the first fully visible row, the player state name and the current track index into
     * the activity's preferences. refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState must be non-null here, because .name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    } // savePlaybackState

    /**
     * Asks the playlist manager to save the current playlist to the JSON file; the manager reads
     * it from its static current-playlist slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.action.SAVE", null,
                this, Audio501647_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501647_playlist.json");
        // Set before the intent is sent, so the manager saves this playlist.
        Audio501647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener handles back-press dismissal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, where the
     * progress dialog is removed, the fields are filled, the scroll is reset and the info dialog
     * is shown, in that order.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata details) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // The handler is created with the activity, so the posted work runs on the main thread and
        // can touch the dialogs.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(track, details);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the fields the track-info dialog shows. Artist, album and year are always cleared, so
     * onPrepareDialog hides their rows. Stream metadata is used only when the result is not the
     * TrackMetadata.empty() instance; the check compares references.
     */
    private void fillTrackInfo(AudioItem track, TrackMetadata result) {
        String title;
        String shoutcastInfo = "";

        // Stream fields are used only for a real metadata result. A null result and the empty()
        // instance both leave just the title.
        if (result != null && result != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            String tag = result.getSongTitle();
            title = track.title;
            String status, currentListeners, peakListeners, maxListeners,
                    bitRate;

            // A non-zero online value selects the online string, and zero selects offline.
            status = getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            currentListeners = getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            peakListeners = getString(R.string.metadata_peak_listeners,
                    result.peakListeners);
            maxListeners = getString(R.string.metadata_max_listeners,
                    result.maxListeners);
            bitRate = getString(R.string.metadata_bitrate, result.bitrate);

            // getSongTitle() must not return null. A non-empty tag goes below the track title after
            // one blank line.
            if (tag.length() > 0) {
                title = title + lineSeparator + lineSeparator + tag;
            }

            // Five lines joined with the platform separator: status, current and unique listeners,
            // peak, max, and bitrate.
            shoutcastInfo = status + lineSeparator +
                    currentListeners + lineSeparator +
                    peakListeners + lineSeparator +
                    maxListeners + lineSeparator +
                    bitRate;
        } else {
            title = track.title;
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastInfo;
        // These are cleared for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    } // fillTrackInfo

    /**
     * Makes the track current, then asks the service to play it. Nothing is sent when the adapter
     * has no item at that index or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;

        // The item comes from the adapter, whose playlist can differ from the field until
        // refreshPlaylistAdapter runs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Drops the cached title view so the next title update looks it up again.
                trackTitleView = null;

                // If the binding was lost, the play intent is reused to bind again; otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    } // playTrack

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * stores the mode name, and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList =
                (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one.
                // When both are the same object, the shuffle above already applied to it and is
                // not done twice.
                boolean shuffle = (playlist == null) || !serviceList.hasSameOrder(playlist);

                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        // Icon and preference change even when no playlist exists, so getPlaylistMode reports the
        // new mode.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // setPlaylistMode

    /**
     * Pushes the mode to the service and to the playlist, redraws the icon, and stores the mode
     * name for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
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
    } // setRepeatMode

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, and that the item is not a live stream. A ringtone (type 1) also needs a phone
     * radio. Each failure shows a toast; success starts SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        String message;

        String state = Environment.getExternalStorageState();
        // Storage is checked first, and its error toast names the sound type through
        // getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {

                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // skip this check.
                        if (!hasPhoneService() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the type code,
                            // which is 1, 2 or 4.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    } // setRingtone

    /**
     * Needs external-storage write permission before setRingtone. The group number is kept as the
     * pending type and used as the permission request code, so onRequestPermissionsResult can map
     * it back.
     */
    private void setRingtoneOrSound(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a dialog explains first and OK then issues
            // the request; otherwise the request is issued directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio501647.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Group 3 becomes type 4, and any other type does nothing.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            // Once handled here, the pending request is cleared because no callback will follow.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    } // setRingtoneOrSound

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so saved state and later comparisons
     * still see the text.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Started for the Paused state by the receivers and by onServiceConnected.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the timer and leaves the label visible, but only when the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound and the path it reports for the URI exists on disk;
     * null or empty input gives false.
     */
    private boolean isCachedFile(String uri) {
        boolean result = false;

        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File cacheFile = new File(audioCacheService.getCachePath(uri));
            result = cacheFile.exists();
        }

        return result;
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive colour. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (newMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp)
                    );
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateRepeatIcon

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only tints it active.
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateShuffleIcon

    // Inner and Anonymous Classes ********************************************

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: LOADED adopts the manager's playlist and saves it,
     * NOT_LOADED falls back to expanding from resources, EXPANDED adopts the expanded playlist,
     * and ERROR collapses the refresh progress for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow is decided before the playlist field is
                // replaced, because isSameAs must compare against the old playlist.
                boolean updateAudioService = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    updateAudioService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager's static slot holds the result. The stored modes are applied to it,
                // since the loaded file may carry others.
                Playlist newPlaylist = Audio501647_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's position into the new playlist before
                    // the adapter and icons are refreshed.
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshControlIcons();
                    savePlaylist();

                    // If the service had no playlist or had this one, it now holds the new object,
                    // and startIndex is reset.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // After a load, a paused track blinks again, as it does after
                    // onServiceConnected.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    updateAudioService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio501647_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    refreshControlIcons();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress view is collapsed even when the manager returned no playlist.
                collapseRefreshItem();
            } else if ("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.Audio501647.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;

                // The status name is converted with valueOf, which throws for a name with no
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING changes the UI; saving and loading errors are ignored.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;
                    }
                }
            }
        } // onReceive
    } // PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action)) {
            }
        } // onReceive
    } // SetRingtoneReceiver

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Force any changes to take place to the user interface only if
            // we're playing the playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name, which AudioService.PlaybackState.valueOf turns
            // back into the enum.
            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so every STATE_CHANGED broadcast must
                // carry a valid state extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the position, before the
                    // track can report its duration.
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
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the position and blanks the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = "";
                // An empty or missing tag shows no_track. While the service is stopped, a tag is
                // replaced by "" unless the title currently shows no_track.
                String tag = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                if (tag != null && tag.length() != 0) {
                    text = tag;

                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title when one is supplied.
                String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    // Service Connections ****************************************************

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the cache service from the binder, selects the shared cache file, and loads this
        // activity's cache file if it has not been loaded.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder holds a reference to its service, and get() returns it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio501647_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    }; // cacheServiceConnection

    /**
     * Stores the service, refreshes the controls, resumes blinking if paused, reconciles
     * playlists, then handles autoplay or a pending load and redraws the indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The first point where audioService is set; refreshPlayerUi needs it to show real
            // playback state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Hand our playlist to the service, or adopt the service's copy
            // when it holds the same playlist.

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this activity's playlist. A service holding the same
                // playlist hands back its copy, which keeps the service's position and state. Any
                // other playlist is left running.
                if (serviceList == null ||
                        serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // The adapter is pointed at the service's copy, so rows show its current
                    // index.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Play a track requested by the launching intent, if any.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needPlaylistLoad = false;
                } else if (needPlaylistLoad) {
                    // Unlike refreshPlaylistAdapter, this path starts track 0 without checking
                    // whether the service is stopped.
                    playTrack(0);
                    needPlaylistLoad = false;
                }
            }

            // Icons are redrawn once the service is known.
            refreshControlIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, and audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    }; // audioServiceConnection
}
