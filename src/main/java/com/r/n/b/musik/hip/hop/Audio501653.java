/*
 * Shows one playlist as a scrolling track list with a play, pause, previous, next, shuffle and
 * repeat control bar, and drives playback through a bound AudioService. The playlist is either
 * built at once from resource arrays or requested from the Audio501653_PlaylistManager service,
 * which answers with local broadcasts handled by the inner receivers. Those receivers, the service
 * connection, the click handlers and the menus all read and write the same fields (playlist,
 * audioService, seekBar, statusText and the cached views), so most UI work is guarded by null
 * checks and by isPlayingThisPlaylist. Receivers and the player binding are set up in onStart and
 * released in onStop, while shuffle and repeat modes live in one preference file and the list
 * position in the activity's own preferences. Long-pressing a track leads to track info dialogs,
 * sharing, or setting the track as a ringtone, notification or alarm sound after write-settings
 * and storage permission checks.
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
 * List of audio tracks -- main activity for the Audio app.
 */
@SuppressWarnings("deprecation")
public class Audio501653 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns the audio service's state, position, now-playing text and error broadcasts into
     * changes to the control bar and the list. All of its work is skipped unless the bound service
     * currently holds a playlist that isSameAs this activity's playlist, so events from a
     * different playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The gate comes before the action is examined, so all four broadcast kinds are
            // dropped together when another playlist is playing or the service is not yet bound.
            if (!isPlayingThisPlaylist()) return;

            if (BROADCAST_STATE_CHANGED_ACTION.equals(action)) {
                final String stateStr = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on any other text and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the title the service already knows and the pause button,
                    // ends any paused blinking, and zeroes the progress because the new track's
                    // position and duration are not known yet.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before it resets the progress.
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows something other than the
                        // no-track text, so that placeholder survives a stop while any track title
                        // is cleared.
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi reads duration and position from the service and,
                        // while it is playing, posts progressUpdater to advance the bar every
                        // second.
                        refreshPlaybackUi();  // reset progress bar
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused leaves the position where it is and makes the current-time text blink
                    // through the blinker timer until a later state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the whole list so that row contents depending on the
                // playback state are bound again; recyclerView is set in onCreate before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if (BROADCAST_POSITION_CHANGED_ACTION.equals(action)) {
                // The position is written straight into the seek bar, whose maximum
                // refreshPlaybackUi set from getDuration, so both use the service's units and
                // TimeFormat renders the same number as text.
                if (null != seekBar) {
                    int filePosition = intent.getIntExtra(
                            EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(filePosition);
                    setCurrentTimeText(TimeFormat.format(filePosition));
                }
            }

            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        EXTRA_NOW_PLAYING_TEXT);
                // A missing or empty text shows the no-track placeholder; a real text is replaced
                // by an empty string when the service is already stopped and the title shows
                // something other than the placeholder, so a late text broadcast cannot bring back
                // a title after Stopped cleared it.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (null != audioService &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }

            else if (BROADCAST_ERROR_ACTION.equals(action)) {
                // A null message leaves the current title unchanged; any other message replaces
                // the title and is also recorded in statusText.
                String errorMessage = intent.getStringExtra(
                        EXTRA_ERROR_MESSAGE);
                if (null != errorMessage) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts that
     * SetRingtoneService sends back; its body compares the action and changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_BROADCAST_ACTION.equals(action)) {
                RINGTONE_ERROR_BROADCAST_ACTION.equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST_ACTION.equals(action)) {
                // restartPlayback is worked out before the playlist field is replaced because it
                // compares the service's playlist with the old one. Since && binds tighter than
                // ||, it ends false when no service is bound or when the service holds a different
                // playlist, and stays true when the service holds no playlist or the same one.
                boolean restartPlayback = true;
                if (null == audioService ||
                        null != audioService.getPlaylist() &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    restartPlayback = false;
                }
                // The modes are read before the field is replaced; getSavedRepeatMode and
                // getSavedShuffleMode fall back to the playlist field only when no preferences are
                // available.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the playlist
                Playlist newPlaylist = Audio501653_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves the activity, the list and the
                // service exactly as they were.
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // replacePlaylist gives the new object to the service while keeping the
                    // service's current track selected; refreshAdapter then rebinds the list,
                    // restores the scroll position and may start auto-play.
                    replacePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Only the loaded path asks the manager to save; the expanded path relies on
                    // the SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its request.
                    savePlaylist();

                    // restartPlayback can only be true when audioService is non-null, because its
                    // first condition turns it false whenever no service is bound.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The control bar is redrawn for the new object and, if the service is paused
                    // on this playlist, the current-time text blinks again.
                    refreshPlaybackUi();
                    if (null != audioService && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_BROADCAST_ACTION.equals(action)) {
                // When the manager reports that no saved playlist was loaded, the playlist is
                // built again by an expand request from the resource arrays, which answers with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_BROADCAST_ACTION.equals(action)) {
                // Same handover as the loaded case, but without a save request and without
                // redrawing the control bar.
                boolean restartPlayback = true;
                if (null == audioService ||
                        null != audioService.getPlaylist() &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    restartPlayback = false;
                }
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the playlist
                Playlist newPlaylist = Audio501653_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spin is stopped even when the manager returned no playlist, so the refresh
                // action never keeps spinning after an expand has finished.
                stopRefreshSpin();
            }
            else if (PLAYLIST_ERROR_BROADCAST_ACTION.equals(action)) {
                // The status extra must be a PlaylistStatus constant name or valueOf throws. Only
                // ERROR_EXPANDING changes the screen, by ending the spin that expandPlaylist
                // started; save and load errors leave it as it is.
                String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (null != status) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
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
     * Every broadcast action, extra key and service action below is built from this prefix, so
     * each must match the string the sending or receiving service uses exactly.
     */
    private static final String PACKAGE_PREFIX = "com.r.n.b.musik.hip.hop";

    /**
     * Actions sent by the audio service and listened for by AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED_ACTION = PACKAGE_PREFIX + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED_ACTION = PACKAGE_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED_ACTION = PACKAGE_PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED_ACTION = PACKAGE_PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR_ACTION = PACKAGE_PREFIX + ".broadcast.ERROR";

    /**
     * Extra keys carried by audio service broadcasts and by the play and cache intents this
     * activity sends.
     */
    private static final String EXTRA_STATE = PACKAGE_PREFIX + ".extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE_PREFIX + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_PREFIX + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + ".extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = PACKAGE_PREFIX + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = PACKAGE_PREFIX + ".extra.AUTOPLAY";

    /**
     * Actions with which SetRingtoneService reports the outcome of a request made by
     * setTrackAsSound.
     */
    private static final String RINGTONE_SET_BROADCAST_ACTION = PACKAGE_PREFIX + ".SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + ".SetRingtoneService.ERROR";

    /**
     * Actions broadcast by the playlist manager; their names include this activity's class name,
     * so they differ from those of other audio screens in the same app.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + ".Audio501653.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + ".Audio501653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + ".Audio501653.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + ".Audio501653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + ".Audio501653.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";

    /**
     * The file the manager loads, saves and expands into; the same name goes on every manager
     * request, including the reload intent built for play-from-cache.
     */
    private static final String PLAYLIST_FILENAME = "Audio501653_playlist.json";
    private static final String PLAYLIST_FILENAME_EXTRA = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
    /**
     * Given as builder.path both when the playlist is built from resources in onCreate and when
     * expandPlaylist builds its request.
     */
    private static final String PLAYLIST_PATH = "Audio501653/playlist_939981_647135_501653";

    /**
     * Service actions used for downloads and deletions when audioCacheService is not bound and the
     * request has to go through startService.
     */
    private static final String CACHE_DOWNLOAD_ACTION = PACKAGE_PREFIX + ".AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_ACTION = PACKAGE_PREFIX + ".AudioCache.action.DELETE";

    /**
     * Last swatch colour given to onToolbarSwatchReady other than -1; it is painted as the music
     * control bar's background.
     */
    int toolbarSwatch;

    private static boolean enabled = true;

    /**
     * Resource id of the app label, looked up once in onCreate while it is still -1; sharing uses
     * it when no track text can be built.
     */
    int appNameRes = -1;

    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Worked example: "Audio" lowercased is "audio" and _EVENT adds "_event", giving
     * "audio_event"; _EVENT is a compile-time constant, so declaring it further down does not
     * matter.
     */
    private static String getEventName() {
        final String category = "Audio";
        return category.toLowerCase() + _EVENT;
    }

    /**
     * Obtained at the top of onCreate; onStart and onStop register and unregister the three
     * receivers through it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A null receiver field means that receiver is not registered; onStart registers only null
     * ones and onStop unregisters and nulls them, so each is registered at most once per
     * start-stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The pending request type and track index are kept so that a permission
     * result (or the return from the write settings screen) can finish the
     * request; NONE means nothing is pending.
     */
    private static final int NONE = -1;
    /**
     * RINGTONE, NOTIFICATION and ALARM serve three purposes at once: pending request type, runtime
     * permission request code checked in onRequestPermissionsResult, and, through the CONTEXT_
     * aliases, context menu group id.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * Set by handleSoundRequest and handleWriteSettingsRequest before any dialog or permission
     * prompt, and reset to NONE and -1 once the request ends, whether it succeeds, is refused or
     * is cancelled.
     */
    private int permissionRequestType = NONE;
    private int pendingTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as this screen's parent, read from a
        // string-array resource.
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
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared static checker with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Uri of the last live stream whose info lookup failed; isNewBadHtml compares against it so
     * that stream is not fetched again. It is declared volatile, and it is written from the
     * StreamInfoTask error callback and read by the dialog code.
     */
    volatile String lastBadHtml;

    private static final String _EVENT = "_event";

    /**
     * Named preference file holding the shuffle and repeat modes, reached through getPrefs; the
     * list index, player state and current track go to getPreferences(MODE_PRIVATE) instead, a
     * separate store.
     */
    private static final String APP_PREFS_NAME = "com.r.n.b.musik.hip.hop.AudioActivity";
    private static final String LIST_INDEX_SETTING = "listIndex";
    private static final String PLAYER_STATE_SETTING = "playerState";
    private static final String CURRENT_TRACK_SETTING = "currentTrack";
    private static final String SHUFFLE_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Intent extra with the index of a track to play when the activity starts; onCreate reads it
     * with a default of -1, meaning no track.
     */
    private static final String AUTOPLAY_TRACK_INTENT_EXTRA = "AutoPlayTrack";

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * already showing instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Icon colors for the music controls; both are derived from the toolbar
     * theme or from the toolbar swatch.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    /**
     * The value 0xffffffff is what onCreate passes; with it the icon colour is taken from the
     * toolbar theme's primary colour, or left as it was if there is no toolbar theme. Any other
     * value becomes the default icon colour directly. Shuffle and repeat indicators then get
     * activeIconColor, which the theme turns into its inactive variant of the default colour.
     */
    private void applyColorTheme(int swatchTitleTextColor) {
        if (swatchTitleTextColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchTitleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                defaultIconColor = swatchTitleTextColor;
            }
        } else {
            defaultIconColor = swatchTitleTextColor;
        }
        // activeIconColor starts equal to the default colour, so without a toolbar theme the two
        // indicators match the other controls.
        activeIconColor = defaultIconColor; // by default

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), defaultIconColor);
        }

        // Each view is checked for null because the control bar comes from a ViewStub inflated in
        // onCreate, and the time and title views may be missing from it.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (null != view) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (null != view) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(defaultIconColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (null != view) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (null != view) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != view) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != view) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * The pending type and index are stored first so the rationale dialog, the permission result
     * and onActivityResult can all finish this request. Without storage permission it either shows
     * a rationale dialog or asks for the permission directly; with it, the sound is set at once
     * and the pending state is cleared.
     */
    private void handleSoundRequest(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored type (1, 2 or 3) is the request code, which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Audio501653.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            }

                            // The negative button and any other value drop the pending request, so
                            // a later permission result finds nothing to finish.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestType = NONE;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = NONE;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(message, listener, cancelListener);
            } else {
                // With no rationale needed, the request code is requestType itself, matching the
                // codes handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio501653.this,
                                new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestType);
            }
        } else { // Permission is already available
            // Maps the request type to a RingtoneManager sound type; an unknown type does nothing
            // but still clears the pending request below.
            switch (requestType) {
                case RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    // Ignore invalid input
                    break;
                }
            }
            permissionRequestType = NONE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBinding is true from each bindService call until onStop. Together they stop onStart
     * from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Hands newPlaylist to the service while keeping the track it is playing selected. If the
     * service's playlist is a different playlist altogether it returns without touching the
     * service; if it is the same playlist with different contents, the current track is searched
     * for in the new one.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (null != currentPlaylist) {
                // Playlist.checkState is called before the two playlists are compared.
                Playlist.checkState();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Get the currently-playing track:
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The service's playlist index is trusted only if the item at that index is
                    // the service's current item; otherwise the current item is looked up in the
                    // new playlist, first as an item and then by uri.
                    if (-1 == newIndex ||
                            !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Search for the current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        // With no current item the index becomes -1, which isValidIndex rejects,
                        // so the new playlist keeps whatever current index it already had.
                        if (null == currentItem) {
                            newIndex = -1;
                        } else {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (-1 == newIndex) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // Example: the service plays track X at index 3 of the old list and X sits at
                    // index 5 of the new one, so the new playlist's current index becomes 5; if X
                    // is missing from it, -1 leaves the index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Carry the current player state over to the new playlist
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service held no playlist at all, so the first loaded playlist
            // is always passed to a bound service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL and must be a ShuffleMode constant name or valueOf
     * throws. The fallback to the playlist, then the service, then SEQUENTIAL is used only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String modeString = prefs.getString(SHUFFLE_MODE_SETTING,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (null == shuffleMode) {
            if (null == playlist) {
                if (null == audioService) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    shuffleMode = audioService.getShuffleMode();
                }
            } else {
                shuffleMode = playlist.shuffleMode;
            }
        }
        return shuffleMode;
    }

    /**
     * Mirrors getSavedShuffleMode: the stored name defaults to OFF, and the playlist, service and
     * OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String modeString = prefs.getString(REPEAT_MODE_SETTING,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (null == repeatMode) {
            if (null == playlist) {
                if (null == audioService) {
                    repeatMode = Playlist.RepeatMode.OFF;
                } else {
                    repeatMode = audioService.getRepeatMode();
                }
            } else {
                repeatMode = playlist.repeatMode;
            }
        }
        return repeatMode;
    }

    /**
     * Null or empty messages show nothing at all.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Membership is compared with isSameAs rather than by reference, so a reloaded copy of the
     * same playlist still counts; it is false while either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService && null != playlist &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshAdapter can
     * scroll back to it. The player state and current index are written only when a playlist
     * exists, and playerState must then be non-null because name() is called on it. commit writes
     * synchronously.
     */
    private void savePlaylistState() {
        if (null != layoutManager) {
            int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPos == RecyclerView.NO_POSITION) itemPos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt(LIST_INDEX_SETTING, itemPos);
                    if (null != playlist) {
                        prefsEditor.putString(PLAYER_STATE_SETTING, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK_SETTING, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * From Android 6.0 (API 23) changing system sounds needs the write-settings grant that
     * Settings.System.canWrite reports; earlier versions always return true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no telephony, so the ringtone menu entry is
     * left out and setTrackAsSound refuses ringtone requests; a null TelephonyManager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony;
        if (null == tm) {
            hasTelephony = true; // unlikely!
        } else {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Cached views are looked up lazily by the setTotalTimeText, setCurrentTimeText and
     * setTrackTitleText setters; onStop and playTrack null some of them so the next use looks them
     * up again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing; receivers
     * compare it with the no-track text and onSaveInstanceState saves it.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    /**
     * Created in onCreate; savePlaylistState reads the first visible row from it and
     * refreshAdapter scrolls it back to the saved row.
     */
    protected LinearLayoutManager layoutManager;

    private void startBlinking() {
        // The blinker toggles the current-time view's visibility each time it fires, until
        // stopBlinking is called.
        if (null != blinker) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the view is forced visible so a blink that ended on the hidden phase
        // does not leave the time hidden; while timeCurrentView is still null nothing is stopped.
        if (null != blinker && null != timeCurrentView) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track info dialog state held in fields so onPrepareDialog can fill the dialog's views and
     * onSaveInstanceState and onCreate can carry it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the task fetching it; showTrackInfo, the progress
     * dialog's cancel and onDestroy all clear them.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;

    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * onRestart, onStop and the refresh action then talk to the manager.
     */
    private boolean playlistExpandable;
    private boolean refreshPending; // play the first track once the playlist is ready
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    /**
     * Menu item whose expanded action view shows the refresh spin; it is null before the options
     * menu exists and when the refresh action is removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spin requested before the menu existed; onCreateOptionsMenu starts the spin once
     * refreshItem is available, and the flag survives recreation through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;

    private TrackInfoLoader pendingCacheRequest;

    // Primarily for the refresh spin
    private void startRefreshSpin() {
        // With no menu item yet the request is only remembered; otherwise expanding the action
        // view shows the spin at once.
        startProgressPending = refreshItem == null;
        if (!startProgressPending) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    private void stopRefreshSpin() {
        // Clearing the pending flag as well means a menu created after an expand has finished will
        // not start a stale spin.
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when playback is reported and the service holds this
        // playlist; example: isPlaying true while the service plays another playlist still shows
        // the play button. Exactly one of the two buttons is visible afterwards.
        final boolean showPauseButton =
                isPlaying &&
                        null != audioService &&
                        null != playlist &&
                        playlist.isSameAs(audioService.getPlaylist());

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            String timeStr;

            // The control bar follows the service only while it holds this playlist; otherwise
            // everything is reset to the empty, no-track state.
            if (null != audioService && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is set to the track duration, so progress values and seek
                    // positions use the same units as getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached yet,
                    // no status text is known, or the placeholder is showing, so an error message
                    // or cleared title already shown is not overwritten.
                    if (null == trackTitleView || null == statusText ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    final int filePosition = audioService.getCurrentPosition();
                    // A position of -1 means the service cannot report one; the bar and text then
                    // show zero.
                    if (filePosition != -1) {
                        seekBar.setProgress(filePosition);
                        timeStr = TimeFormat.format(filePosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    final int trackDuration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00" in the total-time text.
                    if (trackDuration != -1) {
                        timeStr = TimeFormat.format(trackDuration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);

                    if (audioService.isPlaying()) {
                        // The first progress tick is posted one second ahead; progressUpdater then
                        // posts itself again for as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // While the service is still preparing, only the progress is zeroed and the
                    // listener and button state are set below.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh. Only user drags act:
                // they seek when this playlist is playing, and update the time text whether or not
                // they seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeStr = TimeFormat.format(progress);
                            setCurrentTimeText(timeStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state comes from the service, not from any broadcast.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Just set everything to empty state
                seekBar.setEnabled(false);
                // A disabled bar at zero, zero times, the placeholder title and a redrawn list
                // form the empty state used while another playlist or no service is active.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                timeStr = "0:00";
                setCurrentTimeText(timeStr);
                setTotalTimeText(timeStr);
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist to save from its static current-playlist slot, so that
        // slot is set before the service is started; the intent itself carries only the file name.
        Intent intent = new Intent(PACKAGE_PREFIX + ".Audio501653.PlaylistManager.action.SAVE",
                null, this, Audio501653_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio501653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Publishes a playlist holding only the path, modes, expand mode and owner class, then
        // asks the manager to expand it from the four resource arrays and save it afterwards. The
        // answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the
        // spin started at the end.
        Intent intent = new Intent(PACKAGE_PREFIX + ".Audio501653.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio501653_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501653_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501653_track_files);
        intent.putExtra(PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501653_track_titles);
        intent.putExtra(PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501653_track_descriptions);
        intent.putExtra(PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501653_track_types);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    private void refreshAdapter() {
        // Called from onCreate before a playlist may exist and from PlaylistManagerReceiver after
        // one arrives; nothing happens without a list view.
        if (null == recyclerView) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist, so the adapter object is kept.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio501653.this,
                    Audio501653.this, Audio501653.this, playlist,
                    R.layout.audio_list_row_audio501653));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // The row saved by savePlaylistState is restored, defaulting to the top of the list.
            int index = prefs.getInt(LIST_INDEX_SETTING, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and a service; when either is missing, autoPlayTrack and
        // refreshPending are left untouched for onServiceConnected.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                // A requested track is played only when the service is stopped, or paused on
                // another playlist; example: autoPlayTrack 2 with the service paused on this same
                // playlist plays nothing, yet the request is still consumed.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isSamePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                // refreshPending plays the first track under the same stopped-or-paused-elsewhere
                // rule.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With neither request pending the method returns here, leaving refreshPending
                // unchanged.
                return;
            }
            refreshPending = false;
        }
    }

    private void playTrack(int index) {
        // The playlist's current index moves even when nothing is played below, so the list and
        // the play button follow the chosen track.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and a service is bound.
        if ((null != adapter ? adapter.getItem(index) : null) != null && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The service is started with its own play action and the track index, then the title
            // view cache is dropped so the next title update looks the view up again.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            trackTitleView = null;
            // If the binding was lost, the same intent is used to bind again and the UI refresh is
            // left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Index of a track to play from the starting intent, or -1; refreshAdapter or
     * onServiceConnected consumes it, whichever first has both a playlist and a service.
     */
    int autoPlayTrack = -1;

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Avoid rebinding every time we visit another activity
        if (!serviceBound && !serviceBinding) {
            // The bind intent carries the START action and player type 0; serviceBinding is set
            // first so a quick second onStart does not bind again.
            serviceBinding = true;
            final Intent intent = new Intent(
                    PACKAGE_PREFIX + ".audio.action.START",
                    null, Audio501653.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receivers.
        if (null == audioServiceReceiver) {
            // One filter covers all five audio service actions; TRACK_CHANGED is included in the
            // filter although AudioServiceReceiver has no branch for it.
            final IntentFilter filter =
                    new IntentFilter(BROADCAST_STATE_CHANGED_ACTION);
            filter.addAction(
                    BROADCAST_NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(BROADCAST_POSITION_CHANGED_ACTION);
            filter.addAction(BROADCAST_TRACK_CHANGED_ACTION);
            filter.addAction(BROADCAST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            // Filter for SetRingtoneService's outcome broadcasts.
            final IntentFilter filter =
                    new IntentFilter(RINGTONE_SET_BROADCAST_ACTION);
            filter.addAction(RINGTONE_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            // Filter for all five playlist manager broadcasts; PLAYLIST_SAVED is received but
            // leads to no action.
            final IntentFilter filter =
                    new IntentFilter(PLAYLIST_LOADED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_SAVED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI in case playback is already happening
        refreshPlaybackUi();
    }

    /**
     * Dialog ids for showDialog; they are separate from the request codes even where the numbers
     * coincide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created on the main thread with the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    /**
     * Reads the service position once a second and reposts itself only while the service is
     * playing, so the chain ends by itself on pause or stop, or when the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    final int filePosition = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00"; ProgressBar keeps the progress within its own
                    // range.
                    if (filePosition != -1) {
                        seekBar.setProgress(filePosition);
                        setCurrentTimeText(TimeFormat.format(filePosition));
                    } else {
                        seekBar.setProgress(filePosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Maximum age of a saved playlist before it is downloaded again: one day.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Each tick flips visibility; blinkVisible starts false, so the first tick hides the time and
     * the next one shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Null until cacheConnection connects; the context menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's weak reference, then brings the UI and the service's
        // playlist into line with this activity's playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a weak reference to the AudioService.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            // The UI is refreshed first so the control bar reflects whatever the service is
            // already doing, and a paused service on this playlist blinks its time.
            serviceBound = true;
            refreshPlaybackUi();

            if (null != audioService && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (null != playlist && null != audioService) {
                Playlist newPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this playlist, the activity
                // adopts the service's object so both share one current index and order; when the
                // service holds none or an empty one, it is given this activity's playlist.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    boolean restartPlayback = playlist.isSameAs(newPlaylist);
                    if (restartPlayback) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (null != adapter) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play here follows the same stopped-or-paused-elsewhere rule as
                // refreshAdapter and also clears refreshPending; a bare refreshPending plays the
                // first track without checking the service state.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false; // autoPlay handles it
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are redrawn from the saved modes once the service, which getSavedShuffleMode
            // and getSavedRepeatMode fall back to, is known.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Once the cache service connects, it is told which cache file to use and then asked to load
     * this activity's own cache file through loadIfNotFound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a weak reference to the AudioCacheService.
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio501653_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending cache request is dropped on disconnect.
            pendingCacheRequest = null;
        }
    };
    private boolean cacheServiceBound;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each pair must use the same key to carry
     * the value across recreation.
     */
    private static final String TRACK_INFO_TITLE_SAVE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_SAVE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_SAVE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_SAVE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_SAVE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_SAVE = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO_SAVE = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_SAVE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_SAVE = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_SAVE = "TrackInfoScrollY";
    private static final String START_PROGRESS_PENDING_SAVE = "StartProgressWhenActionReady";
    private static final String NEED_PLAYLIST_REFRESH_ACTION_SAVE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_SAVE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_SAVE = "StatusText";

    /**
     * Context menu group ids; the menu item id carries the track position. Only the track info,
     * ringtone, notification, alarm and share groups are added by onCreateItemContextMenu, while
     * onContextItemSelected also handles the others.
     */
    private static final int CONTEXT_RINGTONE = RINGTONE; // 1
    private static final int CONTEXT_NOTIFICATION = NOTIFICATION; // 2
    private static final int CONTEXT_ALARM = ALARM; // 3
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_TRACK = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE = 19;

    /**
     * Cached on first use; onCreate attaches this activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * SEQUENTIAL shows the shuffle drawable in activeIconColor; SHUFFLE keeps the current drawable
     * and uses defaultIconColor. mode must be non-null because a switch on a null enum throws.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                }

                case SHUFFLE: {
                    color = defaultIconColor;
                    break;
                }

                default: {
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The activity's playlist is reshuffled first; the service's playlist is reshuffled only
        // when its order differs from that result, so a playlist shared by both is not shuffled
        // twice.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (null != audioService) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (null != currentPlaylist) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (null == playlist || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        // After the two playlists change, the icon is redrawn, the mode is committed to
        // preferences for getSavedShuffleMode, and the optional toast is shown.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(SHUFFLE_MODE_SETTING, shuffleMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat drawable in activeIconColor, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the plain drawable, both in defaultIconColor; the final SRC_IN filter replaces
     * the colorPrimary filter set for ALL_TRACKS. A null mode makes the switch throw.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            int color;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                }

                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service is told first so the track playing now follows the new mode; then the
        // activity's playlist is updated, the icon redrawn, and the mode committed for
        // getSavedRepeatMode.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(REPEAT_MODE_SETTING, repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener selectionListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or a
        // touch outside reaches cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, selectionListener)
                .setNegativeButton(android.R.string.cancel, selectionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null uri other than the last failed one, so a stream whose lookup just
        // failed goes straight to empty metadata next time.
        return null != html && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // The cache path is asked of the cache service and the file must exist; a null service or
        // an empty name gives false.
        return null != audioCacheService && null != fileName && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Sends the user to the system write-settings screen for this package; onActivityResult checks
     * the grant with REQUEST_SETTINGS_WRITE_PERMISSION and then continues with handleSoundRequest
     * using the stored type and index.
     */
    private void handleWriteSettingsRequest(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app's own package for the settings screen
                        // to open on its entry.
                        intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                        startActivityForResult(intent, REQUEST_SETTINGS_WRITE_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestType = NONE;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = NONE;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, listener, cancelListener);
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and telephony for ringtones; the first failing check shows a long toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null == playlist) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (null != item) {
                if (item.type.isLiveStream()) {
                    // getSoundTypeName throws for any type other than ringtone, notification or
                    // alarm, so soundType must be one of those three.
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist's folder and the sound type,
                // and reports back with the ringtone broadcasts registered in onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(PACKAGE_PREFIX + ".SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra(PACKAGE_PREFIX + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra(PACKAGE_PREFIX + ".SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeTotalText) {
        // Each setter looks its view up only when the cached field is null and then reuses it; a
        // missing view makes the call a no-op.
        if (null == timeTotalView) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (null != timeTotalView) {
            timeTotalView.setText(timeTotalText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitleText(String trackTitleText) {
        // statusText is updated before the view check, so it records the intended title even when
        // no title view exists.
        statusText = trackTitleText;
        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * Worked example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)";
     * with no album, artist or year it is just "Song". A remote item also gets a space and its
     * uri; an item without a title gives only its uri. The result is formatted into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    nowPlayingText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The pending fields are cleared at once so a later cancel of the progress dialog finds no
        // task to stop.
        pendingTask = null;
        pendingItem = null;

        if (null != handler) {
            // The dialog work is posted to the main-thread handler, so it runs on the UI thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Metadata compared by reference with TrackMetadata.empty() counts as missing;
                    // otherwise the song title is added under the item title after a blank line,
                    // and five listener and bitrate lines are built.
                    if (null != metadata && metadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineBreak + lineBreak + metadata.getSongTitle();
                        }
                        // An online value of 0 selects the offline status text; any other value
                        // selects online.
                        shoutcastInfo =
                                (metadata.online == 0 ? getString(R.string.metadata_status_offline)
                                        : getString(R.string.metadata_status_online)) +
                                        lineBreak +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll position is reset so a new dialog opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are offered only for a valid index. Each entry's item id is the track position
        // and its group id selects the action, which is how onContextItemSelected knows both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices without it never offer it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Switches for the context menu entries and the share action, all on; they are checked both
     * when the menu is built and when an entry is chosen.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_SETTINGS_WRITE_PERMISSION = 50;

    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501653_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: broadcastManager must exist before onStart registers receivers, the
        // control stub must be inflated before the buttons are looked up, and the list view and
        // layout manager must exist before refreshAdapter runs.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501653_activity_title);

        // The ViewStub is replaced by the music control layout; with NO_ID the inflated view keeps
        // the id from its own layout, and if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // This activity handles all six control clicks in onClick.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter the list view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending = false;
        // A restored dialog state, or a restored pendingItem, marks track info as pending, which
        // later sets the load age to 0. The restored status text is shown at once.
        if (null != savedInstanceState) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_SAVE);
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_SAVE);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_SAVE);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_SAVE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_SAVE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_SAVE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_SAVE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_SAVE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_SAVE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_SAVE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_SAVE);
            if (null != statusText) {
                setTrackTitleText(statusText);
            }

            startProgressPending =
                    savedInstanceState.getBoolean(START_PROGRESS_PENDING_SAVE);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_PLAYLIST_REFRESH_ACTION_SAVE);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_SAVE);
        }

        // Check the auto-play setting
        Intent startingIntent = getIntent();
        // The auto-play extra is read only on a fresh start, not on recreation, so rotating the
        // screen does not start the track again.
        if (null != startingIntent && null == savedInstanceState) {
            autoPlayTrack = startingIntent.getIntExtra(AUTOPLAY_TRACK_INTENT_EXTRA, -1);
            startingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Nothing asks for the first track to play once the playlist is ready.
        refreshPending = false;

        // When the manager is not loading, an expandable playlist is loaded from its saved
        // file asynchronously. Otherwise it is built synchronously from the resource arrays.
        if (!Audio501653_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the playlist needs the manager is judged from the track types and files
            // resource arrays.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio501653_track_types,
                            R.array.Audio501653_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the options menu; the playlist itself arrives later
                // through PlaylistManagerReceiver.
                needRefreshAction = true;

                // The maximum age is PLAYLIST_MAX_AGE_MILLIS, 1000 × 60 × 60 × 24 = 86,400,000 ms
                // (one day; this fits in an int). It drops to 0 when a track info dialog is being
                // restored.
                long maxAge = !showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0;
                // loadPlaylist returns at once; LOADED or NOT_LOADED comes back as a broadcast
                // once onStart has registered the receiver.
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes; refreshAdapter shows it at once and leaves auto-play for
                // onServiceConnected if the service is not bound yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;

                builder = builder.fromResources(this,
                        R.array.Audio501653_track_files,
                        R.array.Audio501653_track_titles,
                        R.array.Audio501653_track_descriptions,
                        R.array.Audio501653_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();

                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy, expandability is worked out again only on a fresh start;
            // after recreation the restored values are kept.
            if (null == savedInstanceState) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio501653_track_types,
                                R.array.Audio501653_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already under way shows the refresh spin, or queues it until the menu
            // exists.
            if (Audio501653_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once at creation.
        if (display != null) displayRotation = display.getRotation();

        // The fixed value makes applyColorTheme use the toolbar theme colours until
        // onToolbarSwatchReady supplies a swatch.
        applyColorTheme(0xffffffff);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file, passing maxAge as a millisecond limit;
        // the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent playlistManagerIntent = new Intent(PACKAGE_PREFIX + ".Audio501653.PlaylistManager.action.LOAD",
                null, Audio501653.this, Audio501653_PlaylistManager.class);
        playlistManagerIntent.putExtra(PLAYLIST_FILENAME_EXTRA,
                PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra(PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // A swatch of -1 leaves the bar background as it is, but the icon colours are still worked
        // out from the title text colour.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColorTheme(swatchTitleTextColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is inflated here and kept in trackInfoView so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll position.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK and cancel both clear showingTrackInfo so the dialog
                                        // is not shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                // Show a progress dialog while the track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                // The progress dialog is indeterminate because the lookup gives no progress
                // figures.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup task with interruption and removes the dialog, but
                // only when a task is actually pending.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User cancelled the progress dialog
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return progressDialog;

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing of a managed dialog, so the track info fields in effect at
        // that moment are written into the view.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (null != trackInfoView) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (null != titleText) {
                            // An empty or null title shows the track_has_no_title text.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // The artist, album, year, stream info and description sections are each
                        // shown, with heading and divider, only when their text is non-empty, and
                        // hidden entirely otherwise.
                        if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                            if (null != heading) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != text) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != heading) {
                                heading.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != text) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                            if (null != heading) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != text) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != heading) {
                                heading.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != text) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (null != trackInfoYear && trackInfoYear.length() > 0) {
                            if (null != heading) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != text) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != heading) {
                                heading.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != text) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                            if (null != heading) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != text) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != heading) {
                                heading.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != text) {
                                text.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                            if (null != heading) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (null != line) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (null != text) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // Scrolling is posted to the scroll view so it runs after layout,
                                // when the saved offset can be reached.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (null != scrollView) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (null != heading) {
                                heading.setVisibility(View.GONE);
                            }
                            if (null != line) {
                                line.setVisibility(View.GONE);
                            }
                            if (null != text) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // With no pending item the dialog is removed in a posted runnable, after
                    // onPrepareDialog has returned, and the pending state is cleared.
                    final AudioItem item = pendingItem;
                    if (null == item) {
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    } else if (item.type.isLiveStream()) {
                        String html = item.uri;
                        if (isNewBadHtml(html)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{html});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Assets and other files are read by different tasks, but both callbacks
                        // show the dialog with the item's own title and description; the TrackInfo
                        // passed to onTrackInfo is not read.
                        pendingItem = item;
                        DialogCallback listener = new DialogCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;

                            try {
                                String fileName = item.uri;
                                // Example: folder "audio" and uri "t1.mp3" open "audio/t1.mp3"; an
                                // empty folder opens the uri as is. Without a playlist the default
                                // asset folder is used.
                                String audioPath = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (null != audioPath && !"".equals(audioPath)) {
                                    fileName = audioPath + "/" + fileName;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                break;

            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position
        int position = item.getItemId();

        // Menu items whose id is -1 are not track entries and go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;
        switch (item.getGroupId()) {
            // Track info first shows the progress dialog; its onPrepareDialog call starts the
            // lookup for pendingItem.
            case CONTEXT_TRACK_INFO: {
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Sound entries first need the write-settings grant; only once it is held does
            // handleSoundRequest go on to the storage permission.
            case CONTEXT_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSoundRequest(RINGTONE, position);
                    } else {
                        handleWriteSettingsRequest(RINGTONE, position);
                    }
                }
                break;
            }

            case CONTEXT_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSoundRequest(NOTIFICATION, position);
                    } else {
                        handleWriteSettingsRequest(NOTIFICATION, position);
                    }
                }
                break;
            }

            case CONTEXT_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSoundRequest(ALARM, position);
                    } else {
                        handleWriteSettingsRequest(ALARM, position);
                    }
                }
                break;
            }

            // Sharing sends the same now-playing text that buildNowPlayingText builds, or a
            // listening-to text with the app label, and returns straight away without logging.
            case CONTEXT_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(position);
                        if (null != item1) {
                            String nowPlaying = buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Play-from-cache builds a PendingIntent for AudioService's PLAY action carrying the
            // track index, playlist id, manager prefix, title and a nested PendingIntent to reload
            // the playlist file. The cache service fires it when the download allows playback;
            // live streams and non-downloadable items are skipped.
            case CONTEXT_PLAY_FROM_CACHE: {
                if (null != playlist) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // Android does not merge it with an earlier PendingIntent that has an
                        // equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        Intent indexIntent = new Intent(PACKAGE_PREFIX + ".audio.action.PLAY",
                                null, this, AudioService.class);
                        indexIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        indexIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (null != currentPlaylist) {
                            indexIntent.putExtra(PACKAGE_PREFIX + ".extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        indexIntent.putExtra(PACKAGE_PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX",
                                Audio501653_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            indexIntent.putExtra(PACKAGE_PREFIX + ".extra.TITLE", title);
                        }
                        Intent loadIntent = Audio501653_PlaylistManager.buildLoadIntent(this,
                                PLAYLIST_FILENAME);
                        indexIntent.putExtra(PACKAGE_PREFIX + ".extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIndexIntent =
                                PendingIntent.getService(this, requestCode, indexIntent, 0);
                        if (null != pendingIndexIntent) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with the uri, the autoplay flag and the
                            // PendingIntent as extras.
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(item2.uri, false, true, pendingIndexIntent);
                            } else {
                                Intent intent = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item2.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(PACKAGE_PREFIX + ".extra.AUTOPLAY_INTENT", pendingIndexIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // A plain download uses the same two paths without any autoplay intent.
            case CONTEXT_DOWNLOAD: {
                if (null != playlist) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent intent = new Intent(CACHE_DOWNLOAD_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item2.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; with none, nothing is sent.
            case CONTEXT_CANCEL_DOWNLOAD: {
                if (null != playlist && null != audioCacheService) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            case CONTEXT_PLAY:
            case CONTEXT_PLAY_TRACK: {
                playTrack(position);
                logEvent = true;
                break;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so long-pressing another row does not touch playback.
            case CONTEXT_PAUSE: {
                if (null != audioService && null != playlist) {
                    // Check that the desired playlist is already loaded:
                    boolean sameName = playlist.isSameAs(audioService.getPlaylist());
                    if (sameName && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio501653.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_STOP: {
                if (null != audioService && null != playlist) {
                    // Check that the desired playlist is already loaded:
                    boolean sameName = playlist.isSameAs(audioService.getPlaylist());
                    if (sameName && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                Audio501653.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // For the playing track, reset seeks to the start and zeroes its cached progress; for
            // any other track only the cached progress is zeroed, which needs the cache service.
            // The list is redrawn only when something changed.
            case CONTEXT_RESET: {
                if (null != audioService && null != playlist) {
                    boolean refresh = false;
                    // Check that the desired playlist is already loaded:
                    boolean sameName = playlist.isSameAs(audioService.getPlaylist());
                    if (sameName && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // The cache entry is keyed by the item's uri, the same key used by downloads.
            case CONTEXT_DELETE_FROM_CACHE: {
                if (null != playlist) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        String cacheKey = item2.uri;
                        if (null != audioCacheService) {
                            audioCacheService.deleteCachedFile(cacheKey);
                        } else {
                            Intent intent = new Intent(CACHE_DELETE_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, cacheKey);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group consumes the event.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager: EXPANDED triggers a new expand, SAVED
        // reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Audio501653_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio501653_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync task stops its loop before the next track, since it checks
        // isCancelled on every pass.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending, since bindService has already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();

        // The cached title view and seek bar are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled so its callback cannot reach this activity after
        // destruction.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private SharedPreferences getPrefs() {
        // Returns the named preference file that holds the shuffle and repeat modes.
        return getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and the
     * service's playback state, on a background thread. It returns true when any entry changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            boolean updateTrackList = false;
            if (null != playlist && null != audioCacheService) {
                // keepFiles decides whether downloaded files stay pinned; downloadQueued decides
                // whether queued entries may start downloading.
                boolean keepFiles = NetworkUtils.isCacheAvailable();
                boolean downloadQueued = NetworkUtils.isAvailable();
                if (null != audioService) {

                    // When the service holds another playlist, playingItem is AudioItem.empty(),
                    // which the loop compares each track against.
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = playlist.size();
                    // isCancelled is checked on every iteration, so a cancel from onStop ends the
                    // loop between tracks.
                    for(int i = 0; i < trackCount && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            String cacheKey = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playingItem);
                            if (audioCacheService.containsEntry(cacheKey)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(cacheKey);

                                // A pinned entry is unpinned when files may not be kept or its
                                // file has gone; an unpinned DOWNLOADED entry is pinned if its
                                // file is present and kept, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!keepFiles || !isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPinned(cacheKey, false);
                                        updateTrackList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPinned(cacheKey, true);
                                    } else {
                                        audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    updateTrackList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloadQueued allows it,
                                // and entries still marked PLAYING or STREAMING that are not the
                                // current track of this playlist are set to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist ||
                                            !isCurrentTrack) {
                                        audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        updateTrackList = true;
                                    }
                                }
                            }

                            // Make sure the currently-playing track is set
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // The current track's entry is set to STREAMING, PLAYING or PAUSED
                                // to match the service; a stopped service leaves it unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    updateTrackList = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    updateTrackList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinning and downloaded-file checks run, since
                    // there is no playback state to copy.
                    int trackCount = playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String cacheKey = item.uri;
                        if (audioCacheService.containsEntry(cacheKey)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(cacheKey);

                            if (cacheItem.pinned) {
                                if (!keepFiles || !isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setPinned(cacheKey, false);
                                    updateTrackList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setPinned(cacheKey, true);
                                } else {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                updateTrackList = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updateTrackList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the list.
            if (!isCancelled()) {
                if (((Boolean)result).booleanValue()) {
                    if (null != recyclerView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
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
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Current result of getWindowManager().getDefaultDisplay().getRotation().
     */
    private int displayRotation = -1;

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause so refreshAdapter can
        // restore them later.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change before returning
        // the superclass's object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while an info lookup is pending; onCreate then treats track
        // info as pending.
        if (null != pendingItem) {
            outState.putParcelable(GETTING_TRACK_INFO_SAVE, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_SAVE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_SAVE, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_SAVE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_SAVE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_SAVE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_SAVE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_SAVE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_SAVE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_SAVE, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING_SAVE, startProgressPending);
        outState.putBoolean(NEED_PLAYLIST_REFRESH_ACTION_SAVE, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_SAVE, playlistExpandable);
        // statusText is saved so onCreate can show the same title after recreation.
        outState.putString(STATUS_TEXT_SAVE, statusText);
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int viewId = view.getId();
            // Play hands this activity's playlist to the service and starts its current index, or
            // index 0 with no playlist, with player type 0.
            if (viewId == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio501653.this, audioService.getClass());
                    int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio501653.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio501653.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it is playing this playlist;
                // otherwise only the playlist's cursor moves and the list is redrawn, with no
                // playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio501653.this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.previous();
                    // Freshen the UI while stopped
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Audio501653.this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Freshen the UI while stopped
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode, with a toast for each.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each press moves one step along the cycle and shows the matching toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with its own icon, or removed when sharing is
        // off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spin requested before the menu
        // existed starts now that the item is there.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assume true, clear if not
        boolean itemSelected = true;

        int itemId = item.getItemId();
        // Go-to-current-track only shows a toast.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // Refresh saves the list position first, then asks the manager to expand the playlist
            // again.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.repeat_mode_all) {
            // The repeat items need a playlist; without one the event falls through to the
            // superclass.
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                itemSelected = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                itemSelected = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                itemSelected = false;
            }
        } else if (itemId == R.id.share) {
            String nowPlaying = "";
            // Share text comes from the service's now-playing text when it is prepared, adding the
            // uri for remote items; otherwise from the playlist's current item; and finally from
            // the app label.
            if (null != audioService && audioService.isPrepared()) {
                String statusText = audioService.getNowPlayingText();
                if (null != statusText && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, statusText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppLabels.getLabel(this, appNameRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items apply the mode but leave itemSelected false, so the superclass
            // also receives the event.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemSelected = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemSelected = false;
        } else if (itemId == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio501653.this, audioService.getClass());
                startService(intent);
            }
        } else {
            itemSelected = false; //clear
        }
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the saved shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu) {
                int id = R.id.shuffle_mode_on;
                if (getSavedShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Checks the repeat submenu entry for the saved repeat mode, with OFF and unknown values
        // both checking the off entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu) {
                int id = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case OFF:
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 come from handleSoundRequest; a grant sets the stored track as the
        // matching sound, and any other code goes to the superclass.
        switch (requestCode) {
            case RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the result, including for codes handled by the
        // superclass.
        permissionRequestType = NONE;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is judged by canWriteSettings, not by resultCode; when it is held and a
        // request is pending, the flow moves on to the storage permission step in
        // handleSoundRequest.
        if (requestCode == REQUEST_SETTINGS_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (NONE != permissionRequestType && -1 != pendingTrackIndex) {
                    handleSoundRequest(permissionRequestType, pendingTrackIndex);
                }
            } else {
                permissionRequestType = NONE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getSoundTypeName(int soundType) {
        int stringId;
        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(stringId);
    }

}
