/*
 * Shows one fixed audio playlist as a list with transport controls, and drives playback through a
 * bound AudioService by sending it action intents. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by the playlist manager service. That service's
 * results come back as local broadcasts, which PlaylistManagerReceiver adopts into the activity,
 * the adapter and, when the lists match, the audio service. onStart binds the audio service and
 * registers the receivers, and onStop undoes both, so player broadcasts reach the screen only
 * between those calls. Shuffle and repeat modes live in shared preferences, and those values win
 * over any playlist's own fields. A per-track context menu covers play, pause, stop, rewind, cache
 * downloads, a track info dialog fetched in the background, sharing, and setting a track as
 * ringtone, notification or alarm after a settings step and a storage permission step.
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
import android.content.res.Resources;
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
 * Serves as its own click listener for the control bar, and as the item click and context menu
 * listener of PlaylistAdapter; refreshPlaylistAdapter passes this activity for all three roles
 * when it creates the adapter.
 */
public class Audio501639 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Determines whether the parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the one static checker shared by every instance of this class, passing this
        // activity and the fixed key "material".
        return Audio501639.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds -1 until onCreate fills it from AppLabels.getLabelId; both share paths fall back to
     * the label behind this id when no track text could be built.
     */
    int fallbackTitleId = -1;

    /**
     * Root view of the inflated track info dialog, set in onCreateDialog and read by
     * onPrepareDialog to fill sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured on save only while the dialog
     * shows, restored in onCreate with a default of 0, and applied through a post in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, written by showTrackInfo and round-tripped
     * through the saved state. onPrepareDialog hides any section whose string is null or empty, so
     * the empty artist, album and year set by showTrackInfo keep those sections hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the waiting dialog is up. The context menu sets it
     * before showDialog, onPrepareDialog reads it to start the fetch, and showTrackInfo, the
     * dialog's cancel and onDestroy clear it. It is saved as a parcelable so a recreated activity
     * knows a request was pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch, kept so that the waiting dialog's cancel and onDestroy can
     * cancel it with interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last stream whose info fetch reported an error. isNewHtml compares against it, so
     * that stream is shown with empty metadata instead of being fetched again. Volatile makes the
     * write in the error callback visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index, remembered across
     * the permission dialogs, the system settings screen and the runtime permission request. A
     * value of -1 in either field means nothing is pending, and onActivityResult resumes only when
     * both are set.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionItem = -1;

    /**
     * Whether the track resources need the playlist manager. It is decided in onCreate and kept in
     * saved state; onStop uses it to save the list and onRestart to reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto play track is waiting, the first point where both a playlist and the
     * service are ready plays track 0 and clears the flag; onCreate starts it false.
     */
    private boolean pendingStartPlayback;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared on the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, or when the menu
     * keeps no refresh action. Starting and stopping the refresh animation go through this item.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; true for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It is also restored from saved
     * state, where it makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Replaced wholesale in onServiceConnected and in PlaylistManagerReceiver;
     * isPlayingCurrentPlaylist compares it with the service's list through isSameAs.
     */
    private Playlist playlist;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick mode toggles replace the text on screen instead of
     * queueing one toast per toggle.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The default 0xDFFFFFFF is white with alpha 0xDF (223 of 255). applyThemeColors replaces both
     * colors: activeColor tints the transport buttons, the time texts and engaged indicators;
     * inactiveColor tints the disengaged shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * audioBound is true from onServiceConnected until disconnection or onStop. audioBinding marks
     * a bind call that was made, and onStop unbinds when either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while its receiver is registered with the local
     * broadcast manager, from onStart to onStop; the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing. It is
     * compared with the no_track string to decide whether a new title may overwrite it, and saved
     * with the instance state.
     */
    private String statusText;

    /**
     * Switches for the ringtone, notification, alarm and share context menu entries and for the
     * toolbar share action. Each is checked both when the menu is built and when the choice is
     * handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    
    /**
     * Background cache sync; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Flipped on each blink tick. It decides the visibility of the current time view, which each
     * tick sets before flipping the flag.
     */
    private boolean titleVisible = false;
    
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted from task callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra on first creation, or -1 for
     * none. It is consumed once, by onServiceConnected or refreshPlaylistAdapter, whichever first
     * has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every use is null checked
     * because the field can be unset before the bind completes.
     */
    private AudioService audioService;
    /**
     * On connection, refreshes the controls, reconciles the service's playlist with this
     * activity's, then starts any pending auto play. The shuffle and repeat indicators are updated
     * last, from preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference, which can yield null; the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Runs before the playlists are reconciled, so the seek bar and buttons first reflect
            // whatever list the service already holds.
            refreshPlayerUi();

            // A service paused on this list makes the current time blink, the same cue a Paused
            // state broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // validPlaylist turns true for any non-empty service list, even one from another
            // screen; such a list is then left in place rather than overwritten below.
            boolean validPlaylist = false;
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();

                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    validPlaylist = true;
                    // Adopt the service's playlist if it is the same list
                    if (playlist.isSameAs(tempPlaylist)) {
                        // Adopting the service's own instance means both sides share one object,
                        // so index changes made by either side are seen by the other; the adapter
                        // is pointed at it as well.
                        playlist = tempPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                }

                // Only an empty or missing service list is replaced by the activity's list.
                if (!validPlaylist) {
                    // The audio service didn't already have a playlist. Copy in the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // If we already have an auto play track selected, play it.
                if (autoPlayTrack >= 0) {
                    // Plays the auto play track only when the service is stopped, or paused on a
                    // different list; a list that is playing, or this list paused, is left alone.
                    // Either way the request is dropped, so it is tried once. Example: service
                    // paused on another screen's list and autoPlayTrack 2 → track 2 starts.
                    boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingStartPlayback = false;
                }
                else {
                    // Without an auto play request, a pending start begins at track 0.
                    if (pendingStartPlayback) {
                        playTrack(0);
                        pendingStartPlayback = false;
                    }
                }
            }

            // Update the shuffle and repeat modes
            Playlist.ShuffleMode mode = getShuffleMode();
            // The indicators are drawn from the preference-backed modes, not from the adopted
            // list's own fields.
            updateShuffleIndicator(mode);
            Playlist.RepeatMode repeat_mode = getRepeatMode();
            updateRepeatIndicator(repeat_mode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    
    private AudioCacheService cacheService;
    private TrackInfoLoader pendingCacheRequest;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file and passes this screen's own cache file name to
            // loadIfNotFound; both names are fixed strings.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadIfNotFound("Audio501639_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops any cache request still waiting on the connection.
            pendingCacheRequest = null;
        }
    };

    /**
     * Ticks toggle the current time view between visible and invisible. The timer is started on a
     * pause and stopped through stopBlinking, which also leaves the view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service and moves the seek bar and elapsed time. It reposts itself one second
     * later only while the service is playing, so a pause or stop ends the loop after one more
     * tick. A position of -1 shows 0:00, and the seek bar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Lowercases the fixed name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }
    
    /**
     * Builds the share text for one item: the title, then the non-empty album, artist and year in
     * that order inside parentheses, then the uri for remote items, all wrapped in the
     * listening_to format. Example: title "Song", artist "B", year "1999", no album → "Song (B,
     * 1999)". An item without a title falls back to its uri, and a null item leaves the argument
     * empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                // Only the parts that are present are joined with ", ", so no leading or trailing
                // separator appears; with none present, no parentheses are added.
                if (gotAlbum || gotArtist || gotYear) {
                    title += " (";
                    
                    if (gotAlbum) {
                        title += album;
                        
                        if (gotArtist) { title += ", " + artist; }
                        if (gotYear) { title += ", " + year; }
                    } else if (gotArtist) {
                        title += artist;
                        if (gotYear) { title += ", " + year; }
                    } else if (gotYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also carry their uri, so the shared text points at the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                
                s = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    s = item.uri;
                }
            }
        }
        
        // Applied on every path, including a null item, so the result is always the formatted
        // listening_to string.
        s = getString(R.string.listening_to, s);
        
        return s;
    }
    
    /**
     * Private preferences holding REPEAT_MODE and PLAYLIST_MODE under a fixed file name. They are
     * separate from getPreferences(0), which stores the list scroll position and the player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored name wins, defaulting to OFF when the key is missing; the playlist and service
     * fallbacks are reached only if no preferences object comes back. An unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same lookup order as getRepeatMode, with the PLAYLIST_MODE key and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Asks the playlist manager service to load the saved JSON list, passing the maximum age in
     * milliseconds through as an extra. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent expandIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.LOAD", null, this, Audio501639_PlaylistManager.class);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501639_playlist.json");
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expandIntent);
    }

    /**
     * Applies the mode to the activity's list and the service's list, redraws the indicator,
     * persists the choice and optionally shows a toast. The activity's list is shuffled first. The
     * service's list is shuffled only when its order differs from the activity's, so when both
     * fields hold the same object it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameLists = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameLists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode sees the new value.
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update Shuffle Indicator
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // Shuffle on tints the icon with activeColor; sequential, and any other value, reset
            // the standard icon and use inactiveColor.
            switch (mode) {
                case SHUFFLE: {
                    indicatorShuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Mirrors setShuffleMode for repeat: the service first, then the activity's list, the
     * indicator, the preferences and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update Repeat Indicator
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // ALL_TRACKS and ONE_TRACK differ only in icon and both end with activeColor; OFF and
            // any other value use the plain repeat icon with inactiveColor.
            switch (mode) {
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Rebuilds the control bar from the service. Only when the bound service holds this list are
     * the seek bar, times and title filled and a seek listener installed; otherwise every control
     * goes back to the idle state and all rows are redrawn. The seek bar is looked up again on
     * each call because onStop drops it.
     */
    private void refreshPlayerUi() {
        String status;
        int seekPos;
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Progress and maximum use the same units as getCurrentPosition and
                    // getDuration, so seekTo receives the dragged value unchanged.
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no title view is cached yet, no text was
                    // ever set, or the screen still shows no_track; playTrack clears the cached
                    // view to force the new track's text in.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    }

                    seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        status = TimeFormat.format(seekPos);
                        setCurrentTime(status);
                    } else {
                        seekPos = 0;
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        status = TimeFormat.format(duration);
                        setTotalTime(status);
                    } else {
                        status = "0:00";
                        setTotalTime(status);
                    }

                    // Starts the one-second polling loop when the service is already playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekPos = 0;
                    seekBar.setProgress(seekPos);
                }

                // A fresh listener is installed on each refresh. Drags seek only while the service
                // still holds this list, but the elapsed time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, again limited to this list by
                // updatePlayPauseButtons.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                status = "0:00";
                setCurrentTime(status);

                status = "0:00";
                setTotalTime(status);

                status = getString(R.string.no_track);
                setTrackTitle(status);

                stopBlinking();
                
                // Redraws all rows so they reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets
     * startProgressWhenReady so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean done = true;
        
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            done = false;
        }
        
        startProgressWhenReady = done;
    }

    /**
     * Collapses the action view if present, and always clears the deferred start flag.
     */
    private void stopRefreshAnimation() {
        
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        
        startProgressWhenReady = false;
    }

    /**
     * Builds a fresh playlist description, hands it to the playlist manager through its static
     * setter, and asks the manager to expand it from the four resource arrays and save the result.
     * The local playlist shadows the field, so the activity's list changes only when the
     * PLAYLIST_EXPANDED broadcast arrives. The refresh animation runs until that broadcast or an
     * ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501639_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501639/playlist_939981_647135_501639";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio501639_PlaylistManager.setPlaylist(playlist);

        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501639_track_files);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501639_track_titles);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501639_track_descriptions);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501639_track_types);
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501639_playlist.json");
        expandIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Exactly one of play and pause is visible when both exist. The playing flag is forced false
     * unless the service holds this list, so playback started from another screen still shows the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text first, so later checks against statusText work even before the view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the position current on the activity's list. Then, if the adapter has an item there
     * and the service is connected, hands the list to the service and sends a play intent with the
     * index; nothing is played before the service connects. If the binding was lost it binds again
     * and onServiceConnected refreshes the bar; otherwise the bar is refreshed at once.
     */
    private void playTrack(int position) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the position is a row index; a missing adapter or
        // item stops here.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                // The play action and the service class come from the connected service, so the
                // intent targets whatever service class is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next refreshPlayerUi overwrite the
                // title with the new track's text.
                trackTitleView = null;
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Zeroes the progress and shows 0:00 without touching the total time; the Stopped state uses
     * it.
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
     * Does nothing until the current time view has been found, since setCurrentTime caches it.
     * Afterwards it stops the timer and leaves the view visible, so a stop never leaves it hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * "Current" means the service's list isSameAs this activity's list. The result does not say
     * the service is playing, and stays true while paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and a file exists at
     * the service's cache path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Points the audio service at the newly loaded playlist, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Index mapping runs only when the service's list differs from the old activity list by
        // isEqualTo and yet isSameAs the new list; a service holding an unrelated list is left
        // untouched. In every case that gets past that check, the service receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to select the current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still names the service's current item;
                    // otherwise that item is searched in the new list, first as an item and then
                    // by uri. Example: the service is at index 3 on track X, which sits at index 5
                    // in the new list → 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
                    // If there is a valid index to switch to, set the index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // An index of -1, or one out of range, leaves the new list's own current
                        // index.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copy in the player state
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all, in which case the player state is
            // not copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position;
     * onContextItemSelected decodes both. This menu offers info (6), ringtone (1, only with
     * telephony), notification (2), alarm (3) and share (4), and shows nothing for an invalid
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettings. If
        // writing is now allowed and an action is remembered, the flow continues to the storage
        // permission step; if writing is still not allowed, the remembered action is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
                    applyRingtoneWithPermission(pendingPermissionCode, pendingPermissionItem);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        // Handles the control bar. Play hands the activity's list to the service and starts the
        // list's current index, or 0 without a list. Prev and next go through the service only
        // while it holds this list; otherwise they just move the activity's current index and
        // redraw the rows, or show a toast when there is no list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle according to the stored mode, with a
                // toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                
                switch (mode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position and the group id is the action. Every known group
        // returns true even when its guards skip the work; unknown groups and the -1 id go to the
        // base class.
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Group 13 cancels a running download of this item's uri; it needs the connected
                // cache service.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                // Group 12 downloads without playing. Live streams and items not marked
                // downloadable are skipped; without a connected cache service, the request goes
                // out as a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Group 11 downloads and then plays. It builds a play intent carrying the index,
                // the playlist id, the manager prefix and the title, wraps that intent in a
                // PendingIntent, and gives it to the cache service to send once the download is
                // done.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, so one does not replace another with the same intent.
                            int requestCode = IdGenerator.next();
                            Playlist autoPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", index);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                            if (autoPlaylist != null) {
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", autoPlaylist.id);
                            }
                            String playlistManagerPrefix = Audio501639_PlaylistManager.getPrefix();
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                            }
                            // A pending intent that loads this screen's saved playlist file
                            // travels inside the play intent.
                            Intent loadIntent = Audio501639_PlaylistManager.createLoadIntent(this, "Audio501639_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // The connected cache service receives the pending play intent
                            // directly; without it, a DOWNLOAD intent with AUTOPLAY true carries
                            // the same pending intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case 19: {
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 18: {
                    // Rewind
                    boolean invalidate = false;
                    // Group 18 rewinds. When this row is the current track of the service's list,
                    // playback seeks to 0 and the cached progress is zeroed. For any other row
                    // only the cached progress is zeroed, and only with the cache service. Rows
                    // are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            invalidate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            invalidate = true;
                        }
                        if (invalidate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Groups 15 and 14 both play the row through playTrack.
                case 15: {
                    // Play shortcut
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        // Groups 17 and 16 stop or pause only when the row is the current track of
                        // the service's list; other rows are ignored without feedback.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 14: {
                    // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 6: {
                    // Show track info
                    if (playlist != null) {
                        // Group 6 only records the item and shows the waiting dialog; the fetch
                        // itself starts in onPrepareDialog for that dialog.
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            gettingTrackInfoItem = track;
                            showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case 3: {
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        // Groups 3, 2 and 1 set the alarm, notification and ringtone sound.
                        // Writing system settings is checked first; without it,
                        // requestWriteSettings asks for access and remembers the type and index.
                        // The group number doubles as the type code, which later serves as the
                        // permission request code.
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    return true;
                }
                case 2: {
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    return true;
                }
                case 1: {
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    return true;
                }
                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        // Group 4 shares the row's description as plain text, and an empty
                        // description falls back to the app label. A missing item or list shows a
                        // toast instead, and nothing is sent.
                        Intent sendIntent = null;
                        String text = "";

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = describeNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means no primary color; the control bar background is set only for a real color. Text
        // and icon tints are reapplied in both cases.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    private void applyThemeColors(int color) {
        // A color of -1 takes the toolbar theme's primary color when the theme attribute is set;
        // if it is not set, activeColor keeps its current value. inactiveColor starts equal to
        // activeColor and is then derived from the toolbar theme when one exists. The views are
        // looked up fresh rather than through the cached fields.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires every control to onClick, sets up the list, restores
        // saved state and decides where the playlist comes from; binding the service waits for
        // onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501639_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View inflater = stub.inflate();
            if (inflater == null) {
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

        // Initialize prev button.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Initialize next button.
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Create playlist adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are laid out linearly; refreshPlaylistAdapter attaches the adapter later, once a
        // playlist exists.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1) {
            fallbackTitleId = AppLabels.getLabelId(this);
        }

        boolean restoredShowingTrackInfo = false;

        // Restores the info dialog state, the title, the refresh flags and playlistExpandable. A
        // pending info item counts as showing, so the playlist load below uses a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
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
        // The auto play extra is read only on first creation, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingStartPlayback = false;

        // If the playlist manager is idle, an expandable list is loaded from its saved file and
        // arrives by broadcast, while a plain list is built from the resource arrays here and
        // shown at once. If the manager is busy, no new request is sent: the refresh action is
        // recomputed only on first creation, and the animation shows while it expands.
        if (!Audio501639_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501639_track_types, R.array.Audio501639_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while the info dialog is showing or pending, and otherwise
                // one day, DateUtils.DAY_IN_MILLIS = 86,400,000.
                long maxAge = showingTrackInfo || restoredShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501639/playlist_939981_647135_501639";
                builder = builder.fromResources(this, R.array.Audio501639_track_files, R.array.Audio501639_track_titles, R.array.Audio501639_track_descriptions, R.array.Audio501639_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio501639_track_types, R.array.Audio501639_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio501639_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the ad in the background
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout is loaded here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, adView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the active tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, or swaps in the current list, then restores the saved
        // scroll row. When the service is connected, it then acts on a pending auto play or start
        // request by the same rule as onServiceConnected. It returns early without a list view,
        // without a service, or without any pending request.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio501639);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter1 = (PlaylistAdapter) adapter;
            if (adapter1 != null) {
                adapter1.setPlaylist(this.playlist);
            }
        }

        // getPreferences(0) is this activity's own preferences file, where savePlaybackState wrote
        // listIndex; a missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null) {
            if (audioService == null) {
                return;
            }

            if (autoPlayTrack >= 0) {
                boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());
                // Despite its name, the flag means starting is allowed: the service is stopped, or
                // paused on another list. Example: the service is playing this list → false, so
                // nothing starts, but autoPlayTrack is still cleared.
                boolean isPlaying = audioService.isStopped() || (audioService.isPaused() && !isCurrentService);
                if (isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingStartPlayback) {
                    return;
                }

                boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());
                boolean isPlaying = audioService.isStopped() || (audioService.isPaused() && !isCurrentService);
                if (isPlaying) {
                    playTrack(0);
                }
            }
            pendingStartPlayback = false;
        }
    }

    private void savePlaylist() {
        // Hands the activity's list to the manager through its static setter and asks it to save
        // to the JSON file; the PLAYLIST_SAVED reply needs no action.
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.action.SAVE", null, this, Audio501639_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501639_playlist.json");
        Audio501639_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    // Handles broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. Loaded and expanded lists become the activity's list
         * with the stored repeat and shuffle modes, are synced into the service and are shown. A
         * failed load starts an expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list, or one
                // matching the old activity list, so the service follows this screen and gets the
                // new list.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                // Save the repeat and shuffle modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // The modes come from preferences and are written onto the adopted list, so the
                // loaded list's own mode fields are replaced by the stored choice.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist serviceOrActivityPlaylist = Audio501639_PlaylistManager.getPlaylist();
                if (serviceOrActivityPlaylist != null) {
                    // Set the new playlist as the activity's playlist
                    playlist = serviceOrActivityPlaylist;
                    
                    // Update the repeat and shuffle modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update shuffle indicator
                    Playlist.ShuffleMode mode = getShuffleMode();
                    updateShuffleIndicator(mode);

                    // Update repeat indicator
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // Writes the adopted list, now carrying the stored modes, back to the saved
                    // file.
                    savePlaylist();
                    
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    // The controls and the blinking are refreshed here because the service may now
                    // hold the new list.
                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: fall back to expanding from resources, which saves after
                // expanding.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without the immediate save, since
                // expandPlaylist asked the manager to save after expanding. The refresh animation
                // stops whether or not a list came back.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                // Save the repeat and shuffle modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist serviceOrActivityPlaylist = Audio501639_PlaylistManager.getPlaylist();
                if (serviceOrActivityPlaylist != null) {
                    // Set the new playlist as the activity's playlist
                    playlist = serviceOrActivityPlaylist;
                    
                    // Update the repeat and shuffle modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An unknown status name makes valueOf throw. Save and load errors need no action;
                // an expansion error only stops the animation.
                String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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
     * Reconciles cache entries with the activity's list on a background thread. The activity field
     * must be set before execute, since doInBackground reaches the list and both services through
     * it. Cancellation is checked before each item, and the result tells onPostExecute whether any
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio501639 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            
            // Synchronize the cache with the playlist
            if (activity.playlist != null && activity.cacheService != null) {
                // canCache gates every file check, so while caching is unavailable, pinned entries
                // lose their pin and unpinned downloaded ones drop to NONE.
                boolean canCache = NetworkUtils.isCacheAvailable();
                boolean canDownload = NetworkUtils.isAvailable();
                
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead of
                    // the service's item. The playing guard below then keeps service states off
                    // every track.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            // Compared with the service's current item, or with AudioItem.empty()
                            // when the service holds another list.
                            boolean matchingCurrentTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.containsEntry(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                
                                // A pinned entry whose file is gone is unpinned. An unpinned
                                // DOWNLOADED entry is pinned when its file exists, and otherwise
                                // reset to NONE. Example: a downloaded entry whose file was
                                // deleted → NONE, and updated is set.
                                if (cacheItem.pinned) {
                                    boolean pinnedFileExists = canCache && activity.cachedFileExists(cacheItem.fileName);
                                    
                                    if (!pinnedFileExists) {
                                        activity.cacheService.setPinned(uriString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = canCache && activity.cachedFileExists(cacheItem.fileName);
                                
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uriString, true);
                                    } else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries restart their download while the network is up,
                                // again only for downloadable non-live items. PLAYING or STREAMING
                                // entries that are not the service's current item on this list are
                                // set to STOPPED.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !matchingCurrentTrack) {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves the entry unchanged.
                            if (playing && matchingCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the pin and file reconciliation
                    // runs, and playback states are left alone.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uriString = audioItem.uri;

                            if (activity.cacheService.containsEntry(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                
                                if (cacheItem.pinned) {
                                    boolean pinnedFileExists = canCache && activity.cachedFileExists(cacheItem.fileName);
                                    
                                    if (!pinnedFileExists) {
                                        activity.cacheService.setPinned(uriString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = canCache && activity.cachedFileExists(cacheItem.fileName);
                                
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uriString, true);
                                    } else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return new Boolean(updated);
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, an unchanged cache or a missing list view skips the redraw.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }

    /**
     * Mirrors the service's broadcasts onto the controls, but only while the service holds this
     * list; broadcasts about any other list are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                String status;
                
                final String stateString = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                
                // The STATE extra must name a PlaybackState; an unknown or missing name makes
                // valueOf throw. Any state other than the four below only redraws the list.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Paused shows the play button and starts blinking. Playing refreshes the
                    // whole bar, which also restarts the progress loop.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Preparing shows the new track's text, shows the pause button early and
                    // zeroes the position.
                    case Preparing: {
                        if (audioService != null) {
                            status = audioService.getNowPlayingText();
                            setTrackTitle(status);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        status = "0:00";
                        setCurrentTime(status);
                        break;
                    }
                    // Stopped resets the position and blanks the title, unless the title already
                    // shows no_track, in which case the idle text stays.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                            setTrackTitle(status);
                        }
                        break;
                    }
                }
                
                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the seek bar between the one-second polls.
                    int seekPos = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Text that arrives while the service is
                // stopped and a title is already shown blanks the title instead, matching the
                // Stopped handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore within the activity -- track changes will be reflected by changes in the state and position.
            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    private boolean canWriteSettings()
    {
        // From API 23, writing system settings needs the user's grant, read through
        // Settings.System.canWrite; earlier versions report true.
        boolean permission = true;
        
        if (Build.VERSION.SDK_INT >= 23) {
            permission = Settings.System.canWrite(this);
        }
        
        return permission;
    }
    
    private void requestWriteSettings(int ringtoneType, int index) {
        // Remembers the action, then explains it in a dialog. OK opens the system write-settings
        // screen for this package with request code 50, which onActivityResult handles; the
        // negative button, dismissal or cancel forget the action.
        pendingPermissionCode = ringtoneType;
        pendingPermissionItem = index;
        int messageId = R.string.write_settings_permission_request;
        String message = getString(messageId);
        
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        };
        
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void applyRingtoneWithPermission(int ringtoneType, int index)
    {
        // Second step, storage access. Without WRITE_EXTERNAL_STORAGE, it either explains first,
        // when the platform asks for a rationale, or requests at once, using the ringtone type as
        // the request code so that onRequestPermissionsResult knows which sound to set. With the
        // grant already held, it sets the sound and clears the pending action.
        pendingPermissionCode = ringtoneType;
        pendingPermissionItem = index;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionCode still holds the type stored above unless
                                // the dialog cleared it, so the request code matches the direct
                                // path.
                                ActivityCompat.requestPermissions(Audio501639.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                };
                
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other value sets nothing but still clears the pending action.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            
            pendingPermissionCode = -1;
            pendingPermissionItem = -1;
        }
        
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; the back
        // key or a touch outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
            .show();
    }
    
    private void setRingtone(int index, int type) {
        // Checks for mounted external storage, a valid index, a non-live item and, for ringtones,
        // telephony, showing a toast with the reason on any failure. Then SetRingtoneService does
        // the work, given the item, the list's folder and the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Playlist sourcePlaylist = playlist;
            if (sourcePlaylist != null) {
                AudioItem item = sourcePlaylist.isValidIndex(index) ? sourcePlaylist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio501639.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio501639.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Context context = this;
                    String expansionPath = playlist.folder;
                    Intent setRingtoneIntent = new Intent(context, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", expansionPath);
                    setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(Audio501639.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio501639.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    private boolean hasTelephony() {
        // Assumes telephony unless the manager reports PHONE_TYPE_NONE; a missing manager also
        // counts as telephony.
        boolean telephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        
        return telephony;
    }
    
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names, and any other type throws
        // IllegalArgumentException; every caller in this class passes one of the three.
        int id;
        
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        
        return getString(id);
    }

    private void showToast(String message) {
        // Ignores null or empty messages; the single toast is created once and its text replaced
        // each time.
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

    private boolean isNewHtml(String html) {
        // True for a non-null uri other than the last failed one; with no failure recorded yet,
        // every non-null uri counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // May be called from task callbacks, so it clears the request fields at once and posts the
        // UI work: remove the waiting dialog, compose the title and the stream statistics, store
        // them and show the info dialog.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    
                    String shoutcastText;
                    String title;
                    
                    // Null or the empty metadata value shows only the item title, with no
                    // statistics section. Otherwise a non-empty song title goes below the item
                    // title after a blank line, and status, listeners, peak, maximum and bitrate
                    // fill five lines.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        title = item.title;
                        shoutcastText = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        
                        // online 0 selects the offline text; any other value selects online.
                        shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, which hides those sections; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Ids for the managed dialog API used through showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu. Share is forced into the toolbar with its icon, or removed.
        // Refresh is kept only when needRefreshAction holds, and an animation requested before the
        // menu existed starts now.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; a
        // repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeMenuItem = submenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                
                switch (mode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                }
                modeMenuItem = submenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave result false, so they also reach the base class; repeat entries
        // act only when a list exists. Refresh saves the scroll row and player state before
        // re-expanding, and goto current track only shows a toast.
        boolean result = false;
        int id = item.getItemId();

        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.goto_current_track) {
            result = true;
            
            Toast.makeText(Audio501639.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            result = true;

            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            result = true;
            
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio501639.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            result = true;
            String text = "";

            // Share prefers the prepared service's now playing text plus the uri of a remote item,
            // then the list's current item, then the app label; the no_track text is never shared
            // as a title.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout when the base class signals a delayed load.
        super.onDelayedAdLoad();

        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types from applyRingtoneWithPermission; a grant
        // sets that sound for the remembered index. The pending action is cleared after every
        // result, granted or not, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The info dialog inflates a new view, kept in
        // trackInfoView for onPrepareDialog, and its OK or cancel clears showingTrackInfo. The
        // waiting dialog is indeterminate, and its cancel aborts a running fetch.
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // A cancel with no running task, as when the fetch already finished, lets
                        // the dialog close without removing it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it fills each section from
        // the stored strings and restores the scroll. For the waiting dialog, this is where the
        // fetch for gettingTrackInfoItem starts.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        String text = trackInfoArtist;
                        artistText.setText(text);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        String text = trackInfoAlbum;
                        albumText.setText(text);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        String text = trackInfoYear;
                        yearText.setText(text);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        String text = trackInfoShoutcast;
                        shoutcastText.setText(text);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the dialog has laid out the
                            // text and the content has a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch station metadata, unless this uri failed last time, in which
                // case empty metadata is shown at once. Other items use an asset or file task,
                // whose callback shows the item's own title and description.
                boolean isStream = item.type.isLiveStream();

                if (isStream) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask.ResultListener resultListener = new StreamInfoTask.ResultListener() {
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
                        trackInfoTask = new StreamInfoTask(resultListener);
                        trackInfoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    DialogCallback resultListener = new DialogCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(resultListener);
                        try {
                            String localFile = item.uri;

                            // Assets are opened under the list's folder, or under ASSET_FOLDER
                            // without a list. Example: folder "music" and uri "a.mp3" →
                            // "music/a.mp3"; an empty folder leaves "a.mp3".
                            String fullPath = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (fullPath != null && !"".equals(fullPath)) {
                                fullPath = fullPath + "/" + localFile;
                            } else {
                                fullPath = localFile;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                            trackInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is cleared and empty info
                            // is posted, so the waiting dialog still gives way to the info dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }

                        }
                    } else {
                        trackInfoTask = new FileInfoTask(resultListener);
                        trackInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No item to fetch, so the waiting dialog removes itself through a post, which
                // runs after this preparation returns.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate. The info dialog's scroll offset is written only
        // while the dialog shows and its views exist; otherwise the key is absent and restores as
        // 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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

        outState.putString("StatusText", statusText);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is, plus the list's player state name
        // and current index, in this activity's preferences; refreshPlaylistAdapter scrolls back
        // to listIndex.
        if (layoutManager == null) {
            return;
        }

        int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        int position = firstCompleteItem != -1 ? firstCompleteItem : 0;

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    AudioService.PlaybackState state = playlist.playerState;
                    editor.putString("playerState", state.name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }

                editor.commit();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // The scroll row and state are saved on each pause.
        savePlaybackState();
        
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change will recreate the activity; the flag clears on the
        // next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and forgets the service; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a stop, an expandable list is brought up to date from the manager's stored status:
        // EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501639_PlaylistManager.readStatus(Audio501639.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the audio service with a START intent, registers the three local receivers, then
        // refreshes the controls. Until the bind completes, the controls show the idle state, and
        // onServiceConnected refreshes them again.
        playerType = PodcastPreferences.getPlayerType(this);

        // audioBinding prevents a second bind while one is pending. onStop undoes the bind and
        // resets both flags, also while the bind is still pending.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, Audio501639.this, AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501639.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds the
        // service and unregisters the receivers, then stops the blinking and the refresh animation
        // and drops the cached views.
        if (playlistExpandable) {
            if (!Audio501639_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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
        
        stopBlinking();
        
        // Dropping these makes the next refresh look them up again, and lets the title be
        // overwritten with the service's text.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    protected void setContentView() {
        // Base class hook for the layout; audio_main must contain the recycler, the control stub
        // and the ad layout that onCreate looks up, and onCreate uses the recycler without a null
        // check.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The names come from the activity_000_classes string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

}
