/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and leaves playback to a bound AudioService and downloads to a bound
 * AudioCacheService. An expandable playlist is requested from Audio501644_PlaylistManager and
 * arrives through PlaylistManagerReceiver broadcasts, which install it and reconcile it with what
 * the service already plays; any other playlist is built at once from resource arrays.
 * AudioServiceReceiver and a one-second progressTicker keep the controls current while
 * isPlaylistPlaying() holds. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters. Actions that set a ringtone, notification or alarm sound carry their
 * type and track through the permission round trips in pendingPermissionType and
 * pendingPermissionTrack.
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

import com.r.n.b.musik.hip.hop.Playlist.ExpandMode;
import com.r.n.b.musik.hip.hop.Playlist.PlaylistBuilder;
import com.r.n.b.musik.hip.hop.Playlist.PlaylistLoader;
import com.r.n.b.musik.hip.hop.Playlist.RepeatMode;
import com.r.n.b.musik.hip.hop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity for a playlist of tracks.
 */

public class Audio501644 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean shouldRefresh = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable asks it whether
     * the parent screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * A value of -1 means the app label id has not been looked up yet. onCreate fills it from
     * AppLabels.getLabelId, and both share paths fall back to a "listening to" text built from
     * that label.
     */
    int appNameRes = -1;
    /**
     * These trackInfo fields hold the content of the track-info dialog (id 2). showTrackInfo
     * writes them and onPrepareDialog copies them into the views. onSaveInstanceState and onCreate
     * carry them across recreation, so the dialog is rebuilt with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the track whose details the progress dialog (id 3) is fetching. The group-6 context
     * action sets it before showDialog(3), and onPrepareDialog(3) starts the lookup for it.
     * showTrackInfo and the dialog's cancel clear it. A non-null value is saved as
     * "GettingTrackInfo", and when onCreate finds it after a restore it loads the playlist with a
     * zero max age.
     */
    AudioItem pendingTrack;
    /**
     * Holds the sound being set while permissions are requested: 1 ringtone, 2 notification, 3
     * alarm, -1 nothing pending. The same number serves as the storage permission request code,
     * which lets onRequestPermissionsResult tell which sound to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Holds the playlist index of the track to set as a sound once permission arrives, or -1 when
     * nothing is pending. Every denial, cancel or completion resets both pending fields together.
     */
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the vertical scroll offset of the description area in the track-info dialog.
     * onSaveInstanceState reads it from the live scroll view and onCreate restores it.
     * onPrepareDialog posts a scrollTo so the offset is applied after layout, and showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the running metadata lookup for the progress dialog, so that the dialog's cancel
     * listener and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved across recreation, and
     * like a pending track it makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Holds the last text passed to setTrackTitle. It is kept even when the title view is missing,
     * so it can be saved, restored and compared with the "no track" string before the title is
     * overwritten.
     */
    private String statusText;
    /**
     * Holds the background cache refresh task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the uri of the last live stream whose info lookup reported an error; the
     * StreamInfoTask callback writes it. isNewTrackInfo compares against it so that stream is not
     * queried again. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded or expanded through the playlist manager instead of being
     * built from resources. In that case onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When this is set and no autoPlayTrack is pending, the next service bind plays track 0. The
     * next playlist refresh also plays track 0, but only if the service is stopped or paused on
     * another list. Both paths clear the flag, and onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity is kept across a configuration change, and cleared again in onPause.
     */
    private boolean saveStatePending;
    private int toolbarColor;
    /**
     * Set and cleared by cacheConnection. Callers check it for null and otherwise send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Root of the track-info dialog layout. It is inflated once in onCreateDialog(2) and searched
     * by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Display rotation read in onCreate; it stays -1 until then.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only when needRefreshAction is set. When it is null,
     * startRefreshAnimation defers the animation instead of showing it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation once the item is found. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same
     * instance.
     */
    private Toast toast = null;
    /**
     * Placeholder tints, used until applyThemeColors derives the accent and inactive colours from
     * the theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set when a bind is
     * requested, so onStart does not bind a second time while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu entries and the share option. They decide both whether the
     * menu items are created and whether their selections are handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the next blink tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;



    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On connect, the service's playlist and this activity's playlist are reconciled. If the
        // service already plays an equivalent list, the activity adopts it; otherwise the service
        // is given the activity's list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service. Because
            // audioService is checked for null afterwards, a reference that returns null only
            // skips the reconciliation.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Drawing happens before the reconciliation, so the controls at once reflect whatever
            // the service is doing.
            refreshPlaybackUi();

            // A service already paused on this list starts the time blinking, just as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // We just bound to an AudioService that is playing a playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own instance lets the list view and the service
                        // share one current index and one player state.
                        playlist = servicePlaylist;
                        // This resets startIndex and auto-resume the same way as everywhere else
                        // in this class that hands the service a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // We just bound to an AudioService that isn't playing a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play track starts only if the service is stopped, or is paused on
                // a different list. For example, a notification asking for track 2 while this list
                // is playing or paused leaves playback alone. The request is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // When no auto-play track is pending, a pending refresh plays track 0 here
                    // without checking the service's state.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons read the saved settings rather than the service, so they show the same
            // modes before and after binding.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference, so code that only
            // checks audioService != null can still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ServiceBinder cacheBinder = (ServiceBinder) service;
            // Uses the same binder convention as the playback connection.
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio501644_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which makes it blink
     * while paused. stopTitleBlink stops the timer and forces the view visible again. A tick does
     * nothing until currentTimeView has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            int seekPosition;

            // Runs on the seek bar's message queue and reposts itself every 1000 ms while the
            // service is playing. It stops once playback stops, or once onStop nulls seekBar.
            if (audioService == null) return;

            if (seekBar == null) return;

            seekPosition = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when no position is known, and the label then shows
            // 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // Reposting only while playing ends the loop on pause. A later Playing broadcast calls
            // refreshPlaybackUi, which posts the ticker again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

    //region Internal
    /**
     * Builds a share text for a track.
     */
    private String describeTrack(AudioItem track) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a
        // remote track then gets a space and its uri appended. With no title the uri alone is
        // used, and with neither the description is empty. The result is always passed through the
        // listening_to string.
        String description = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // A separator is added only after the first part that is present, so missing
                // fields leave no stray commas.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(title).append(" (");
                    String separator = "";
                    if (hasArtist) {
                        sb.append(artist);
                        separator = ", ";
                    }
                    if (hasAlbum) {
                        sb.append(separator).append(album);
                        separator = ", ";
                    }
                    if (hasYear) {
                        sb.append(separator).append(year);
                    }
                    title = sb.append(")").toString();
                }

                description = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else if (track.uri != null && track.uri.length() > 0) {
                description = track.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Builds and starts the PlaylistManagerService Intent to load the playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Sends the manager a LOAD request for the JSON file, with maxAgeMilliSecs as its
        // MAX_AGE_MILLISECS extra. The answer comes back to PlaylistManagerReceiver as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. Callers pass
        // 0 or one day (86,400,000 ms).
        Intent intent;

        intent = new Intent("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.action.LOAD", null, this, Audio501644_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501644_playlist.json");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given metadata.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // Clearing these first means that a recreation from this point on does not restart the
        // lookup.
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so it runs on the UI thread
            // whichever thread delivered the lookup result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb;
                    String separator;
                    String detailInfo;

                    // Dismisses the "getting track info" progress dialog before the result dialog
                    // appears.
                    removeDialog(3);

                    // Both null and the shared empty instance mean there is no stream data, which
                    // leaves only the track title and the description.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = track.title;
                        detailInfo = "";
                    } else {
                        separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: track "Radio X" with song "Tune" gives a title of "Radio
                            // X", two line separators, then "Tune".
                            trackInfoTitle = track.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        sb = new StringBuilder();
                        // Any nonzero online value counts as online. Each statistic then follows
                        // on its own line.
                        sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        detailInfo = sb.toString();
                    }

                    trackInfoShoutcast = detailInfo;
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows.
                    // Only the stream statistics and the track description can appear below the
                    // title.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and calls onPrepareDialog on every
                    // showing, and onPrepareDialog copies these fields into the views.
                    showDialog(2);
                    isNewTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track. It returns
        // without touching the service when the service holds a list that is neither equal to the
        // activity's list nor the same as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list differs from the activity's list but matches the new
                // one, the current track is carried over. The service list's index is kept if it
                // still points at the service's current item; otherwise the item, then its uri, is
                // searched in the new list. Example: index 3 holds another item and the playing
                // item sits at 5 in newPlaylist, so 5 becomes current.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list, so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // This runs even when the service had no list at all, so a freshly loaded list becomes
            // the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the shuffle and repeat icons from the settings.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    /**
     * Applies shuffle mode.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String messageText) {
        // Sets the mode on the activity's list and shuffles that list when the mode is SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from the activity's
                // list. When both fields refer to the same instance, that instance was shuffled
                // just before and keeps its order. When there is no activity playlist, the
                // service's list is shuffled on its own.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Update the shuffle mode setting.
        SharedPreferences prefs = getPrefs();
        // The mode is committed under "PLAYLIST_MODE" synchronously, so getShuffleModeSetting, the
        // menu checks and the icons read the new value at once.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the toggle button shows a toast.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Updates shuffle icon.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        int iconColor;

        // SEQUENTIAL, and any unlisted mode, resets the drawable and tints it with the inactive
        // colour. SHUFFLE keeps the current drawable and tints it with the accent.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;

                case SHUFFLE:
                    iconColor = accentColor;
                    break;
            }

            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies repeat mode.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String messageText) {
        // Pushes the mode to the service and to the activity's list, redraws the icon and commits
        // the mode as "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Update the repeat mode setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Updates repeat icon.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        int iconColor;

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain
            // repeat drawable and differ only by inactive versus accent tint. The tint applied at
            // the end of the method is the one left on the view.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
            }

            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Displays a yes/no confirmation dialog.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on the button id. The cancel
        // listener covers the back key and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    //endregion

    /**
     * Shows either the play or the pause button.
     */
    private void updateControlButtons(boolean playing) {
        // Pause shows only when playing and the service holds this activity's list; every other
        // case shows play. Both buttons are looked up lazily and cached.
        boolean isActivePlaylist = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActivePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether there is new track info.
     */
    private boolean isNewTrackInfo(String trackUrl) {
        boolean newTrackInfo;

        // Returns false for a null uri or for the stream that last failed. For example, after
        // stream X failed, asking about X again makes onPrepareDialog show empty info without a
        // new query.
        newTrackInfo = (trackUrl != null && !trackUrl.equals(lastBadHtml));

        return newTrackInfo;
    }

    /**
     * Asks the user to allow this app to change the system settings.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // The pending type and track are stored before the dialog, so they survive the trip
        // through system settings.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                // Grant permission
                                Intent runWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen where the user can let this package
                                // modify settings. The result arrives in onActivityResult with
                                // request code 50, which continues with requestRingtonePermission.
                                runWriteSettingsIntent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                                startActivityForResult(runWriteSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // No
                            default:
                                // Clear permission
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear permission
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Checks the storage permission and sets the sound once it is granted.
     */
    private void requestRingtonePermission(int type, int track) {
        // This is the second step of setting a sound: it stores the type and track, then needs
        // WRITE_EXTERNAL_STORAGE before anything is written.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request the permission.  Callback handler is onRequestPermissionsResult().
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform says a rationale should be shown, the user confirms first, and
                // the request then uses the stored type as its request code.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: // Yes
                                        ActivityCompat.requestPermissions(
                                                Audio501644.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: // No
                                    default:
                                        // Clear permission
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear permission
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The request code is the sound type (1, 2 or 3), which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held, the type maps straight to a RingtoneManager
            // constant and the service starts now. A type outside 1 to 3 starts nothing, but the
            // pending values are still cleared.
            switch (type) {
                case 1: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Clear permission
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Displays a toast, reusing the previous one.
     */
    private void showToast(String messageText) {
        // Null and empty messages are ignored.
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Themes the main UI elements.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        int themeResID;

        // A value of -1 means there is no swatch colour. The accent then comes from the primary
        // colour of the toolbar theme attribute, and keeps its previous value if that attribute is
        // absent. Any other value becomes the accent directly.
        if (toolbarSwatchColor == -1) {
            themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                toolbarSwatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResID));
                accentColor = toolbarSwatchColor;
            }
        } else {
            accentColor = toolbarSwatchColor;
        }

        // The inactive colour starts equal to the accent and is derived from it through the
        // toolbar theme when one exists.
        inactiveColor = accentColor;
        themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResID), accentColor);
        }

        // Apply color to the current player UI elements.
        ImageView playView = (ImageView) findViewById(R.id.play);
        // The transport buttons, the title and both time labels take the accent colour. Shuffle
        // and repeat get the inactive tint here, and updateShuffleIcon and updateRepeatIcon set
        // their mode-dependent tint.
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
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
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the device ringtone or notification sound.
     */
    private void startSetRingtoneService(int track, int type) {
        String state;

        // Requires mounted external storage. The track must then exist and must not be a live
        // stream, and a ringtone also needs a phone; each failure shows a toast naming the sound
        // type. On success SetRingtoneService receives the item, the playlist folder and the type,
        // and reports back through SetRingtoneReceiver.
        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            // With no playlist at all the method returns early. An invalid index instead falls
            // through to the "could not get selected item" toast.
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // If device does not have a phone, don't set the ringtone.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time view text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track.
     */
    private void playTrackAt(int track) {
        // The playlist's current index moves first, so the list view marks the track even when no
        // service is available.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // The item is read through the adapter, so recyclerView must already exist. Nothing is
        // started unless both the item and audioService are present.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                // The play action carries TRACK_INDEX. Because it is sent with startService,
                // playback does not depend on the binding alone.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", track);
                startService(intent);

                // Dropping the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // audioService can still be set after onServiceDisconnected has cleared
                // serviceBound. In that case the play intent is also used to bind again; otherwise
                // the UI is simply refreshed.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Sets the current time view text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the name of the ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        int textResID;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must pass one of those constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textResID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textResID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                textResID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textResID);
    }

    /**
     * Sets the track title view text.
     */
    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so the text is saved and compared even
        // when the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501644_PlaylistManager.class);

        // The playlist descriptor (path, saved modes and owner class) is handed to the manager
        // through its static current playlist. The EXPAND intent then carries the four resource
        // array ids and the JSON file name.
        PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio501644/playlist_939981_647135_501644";
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeSetting();
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio501644_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501644_track_files);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501644_track_titles);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501644_track_descriptions);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501644_track_types);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501644_playlist.json");
        // Asks the manager to write the expanded list to the JSON file once expansion finishes.
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view
     */
    private void refreshPlaylistView() {
        int firstVisible;
        SharedPreferences prefs;
        boolean sameList;

        // Does nothing until onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its item-click and context-menu
        // listener. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501644));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity's own preferences, where savePlaybackState
        // stores "listIndex"; it defaults to 0 when absent.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Uses the same auto-play rule as onServiceConnected: play only if the service is stopped
        // or paused on another list. Here a pending refresh plays track 0 under that same rule.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Gets the app's preferences.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file opened with mode 0 (MODE_PRIVATE). It holds the shuffle and
        // repeat settings, separately from the getPreferences file that stores the list position.
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", 0);
    }

    /**
     * Gets the repeat mode.
     */
    private RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;

        if (prefs != null) {
            // valueOf either returns a constant or throws for an unknown name. The fallback to the
            // playlist, then the service, then OFF is therefore reached only when getPrefs returns
            // null.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode.
     */
    private ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;

        if (prefs != null) {
            // Same pattern as the repeat setting: the fallback chain runs only when getPrefs
            // returns null.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the playlist view and playback state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Example: when row 7 is the first fully visible row, listIndex becomes 7 and
            // refreshPlaylistView later scrolls back to it. NO_POSITION, as with an empty list,
            // stores 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current index are stored only when a playlist exists.
                    // Nothing at all is written while layoutManager is null.
                    if (playlist != null) {
                        // Save current playlist state.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines whether the service holds this activity's playlist.
     */
    private boolean isPlaylistPlaying() {
        // Uses isSameAs rather than reference equality, so a freshly loaded copy of the same list
        // still counts. The service broadcasts and most UI updates depend on this check.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Determines whether this device can set the system settings (ringtones, alarms, etc.)
     */
    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs the user's explicit grant; earlier
        // versions need nothing at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Determines whether this device has phone service (as opposed to WiFi-only).
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means the
        // device has no phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the playlist refresh animation (if there is a menu item defined).
     */
    private void startRefreshAnimation() {
        // Expanding the action view shows the progress. Without the item, the request is
        // remembered in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the playlist refresh animation (if there is a menu item defined).
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also clears any deferred request, so a later menu creation does not start a stale
        // animation.
        progressWhenReady = false;
    }

    /**
     * Refreshes the playback UI.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Shows the idle state when there is no service or the service plays another list: a
            // disabled seek bar, zero times, "no track" and no blink. recyclerView must exist for
            // the redraw.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // Before preparation the duration is unknown, so only the progress is reset.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title from the service is written only when none is shown yet, so text set
                // by NOW_PLAYING_TEXT_CHANGED or ERROR broadcasts is not replaced.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTimeText(dur != -1 ? TimeFormat.format(dur) : "0:00");

                // Starts the one-second progress ticker while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Each call installs a fresh listener. Only user drags seek, and only while the
            // service holds this list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return;

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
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

            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so that field is set before
        // the SAVE intent goes out.
        Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.action.SAVE", null, this, Audio501644_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501644_playlist.json");
        Audio501644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the title blink animation and restores the time view
     */
    private void stopTitleBlink() {
        // The view is forced visible because the blink may have stopped while it was hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether a cached file exists for the given cache file name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    //region Playlist adapter callbacks
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id chooses the action, and its item id is the row position, which
        // onContextItemSelected uses as the playlist index. The ringtone entry also needs a phone.
        // An invalid position adds no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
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
    //endregion

    /**
     * Returns the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //region AndromoActivity overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501644_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write-settings screen. If writing is now allowed, the
        // stored request continues to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Set ringtone
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Clear permission
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;

        if (view == null) return;

        id = view.getId();
        if (id == R.id.play) {
            // Play hands the service this list and starts at the list's current index, or at 0
            // when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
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
            // When the service plays another list, previous and next only move this list's cursor
            // and redraw it, so a later play starts from the new position.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleModeSetting();
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (mode == ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatModeSetting();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            switch (repeatMode) {
                default:
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        // The item id is the row position; an id of -1 goes to the superclass.
        int itemId = item.getItemId();

        if (itemId != -1) {
            // Unknown groups go to the superclass. A known group whose action does not apply still
            // reaches the final return true, so the selection is consumed.
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                case 6: // Track info
                    // Shows the progress dialog; onPrepareDialog(3) then starts the lookup for
                    // pendingTrack.
                    audioItem = playlist != null ? playlist.getItem(itemId) : null;
                    if (audioItem == null) return true;

                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(3);
                    return true;

                case 1: // Ringtone
                    // Each sound type first needs the write-settings permission and then storage
                    // permission, handled by requestWriteSettingsPermission and
                    // requestRingtonePermission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // Set ringtone
                            requestRingtonePermission(1, itemId);
                        } else {
                            // Request permission
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // Set notification sound
                            requestRingtonePermission(2, itemId);
                        } else {
                            // Request permission
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // Set alarm sound
                            requestRingtonePermission(3, itemId);
                        } else {
                            // Request permission
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String shareText;

                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                case 16: // Pause
                    if (audioService != null) {
                        // Pause and stop act only on the row that is current in the list the
                        // service holds.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 18: // Back to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the current row, playback rewinds to 0. Whenever a cache service is
                        // bound, the row's saved progress is also reset to 0. The adapter redraws
                        // only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 14:
                case 15: // Play
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(itemId);

                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            // Request codes come from IdGenerator.next(), so each PendingIntent
                            // built here has its own code instead of matching an earlier one.
                            int requestCode = IdGenerator.next();
                            String title = audioItem2.title;

                            // Besides the track index, the play intent carries the playlist id,
                            // the manager's action prefix, the title when present, and a
                            // PendingIntent for the manager's load intent.
                            Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501644_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio501644_PlaylistManager.buildLoadIntent(this, "Audio501644_playlist.json");
                            playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service starts the download directly with the
                                // pending play intent. Otherwise a DOWNLOAD intent with AUTOPLAY
                                // and the same pending intent goes to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem2.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem2.uri);
                                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                                return true;
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(itemId);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem2.uri);
                            } else {
                                Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem2.uri);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one the selection is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem2 = playlist.getItem(itemId);
                        if (audioItem2 != null) {
                            audioCacheService.cancelDownload(audioItem2.uri);
                            return true;
                        }
                    }
                    break;

                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(itemId);
                        if (audioItem2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem2.uri);
                            } else {
                                Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem2.uri);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo = false;

        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process. This manager registers and unregisters
        // the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501644_activity_title);

        // The controls are inflated from a stub. An inflated id of -1 (View.NO_ID) keeps the
        // inflated layout's own root id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode control sends its clicks to onClick.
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
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppLabels.getLabelId(this);
        }

        // Restores what onSaveInstanceState wrote, so the keys must match exactly. A saved pending
        // track sets showInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) showInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The track to play immediately (usually from a notification).
        Intent intent = getIntent();
        // Auto-play is taken only from a fresh launch, so a recreation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Load the old playlist, then expand if needed
        if (!Audio501644_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable list is loaded from its saved JSON through
            // loadPlaylist. Any other list is built here from the four resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501644_track_types, R.array.Audio501644_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists older than one day are reloaded; while track info is shown, always reload.
                long maxAgeMilliSecs = ((showingTrackInfo || showInfo) ? 0 : 86400000L);
                loadPlaylist(maxAgeMilliSecs);
            } else {
                PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio501644/playlist_939981_647135_501644";
                PlaylistBuilder trackBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio501644_track_files,
                        R.array.Audio501644_track_titles,
                        R.array.Audio501644_track_descriptions,
                        R.array.Audio501644_track_types);
                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeSetting();
                trackBuilder.repeatMode = getRepeatModeSetting();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, its result broadcast will deliver the list. A
            // fresh start only recomputes the expandable flags, and a running expansion shows the
            // refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio501644_track_types, R.array.Audio501644_track_files);
            }
            if (Audio501644_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Uses theme-derived colours until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Each dialog id is created once and reused; onPrepareDialog fills it on every showing.
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2: // Track info
                // Inflated without a parent because the dialog supplies its own container. The
                // view is kept in trackInfoView for later lookups.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item either stays in the action bar with its icon or is removed entirely.
        if (shareOptionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. An animation deferred earlier
        // starts now that the item has been found.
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

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the pending track and the service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String contentMessage;
        boolean handled = false;

        // The repeat items need a playlist. The shuffle items leave handled false, so their return
        // value comes from the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the reloaded list can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                contentMessage = "";

                // Share prefers the service's now-playing text, ignoring the "no track" text, plus
                // the uri of a remote track. Without a prepared service it describes the
                // playlist's current track. If both give nothing, it uses the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        contentMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (contentMessage.length() > 0) {
                            contentMessage += " ";
                        }
                        contentMessage += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    contentMessage = describeTrack(playlist.getCurrentItem());
                }

                if (contentMessage.length() == 0) {
                    contentMessage = getString(R.string.listening_to, AppLabels.getLabel(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, contentMessage);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled) {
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

        // Saves the list position and playlist state each time the activity leaves the foreground.
        savePlaybackState();

        saveStatePending = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View artistHeading;
        View artistLine;
        TextView artistView;
        View albumHeading;
        View albumLine;
        TextView albumView;
        View yearHeading;
        View yearLine;
        TextView yearView;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastView;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionView;

        super.onPrepareDialog(id, dialog);

        // For track info, the title falls back to "track has no title". Artist, album, year,
        // stream statistics and description each show their heading, divider and text only when
        // non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For the progress dialog, this starts the lookup for pendingTrack; the lookup's
            // result reaches showTrackInfo.
            if (pendingTrack != null) {
                final AudioItem finalTrack = pendingTrack;

                // A live stream is queried with StreamInfoTask unless it is the stream that last
                // failed. On error its uri is remembered and the dialog shows empty info.
                if (pendingTrack.type.isLiveStream()) {
                    if (isNewTrackInfo(pendingTrack.uri)) {
                        pendingTrack = finalTrack;
                        StreamInfoTask.ResultListener finalMetadataListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(finalTrack, metadata);
                            }
                            @Override
                            public void onError(String html, int code) {
                                lastBadHtml = finalTrack.uri;
                                showTrackInfo(finalTrack, TrackMetadata.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(finalMetadataListener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingTrack.uri});
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(pendingTrack, metadata);
                    }
                } else {
                    pendingTrack = finalTrack;
                    // For files and assets the callback ignores the TrackInfo and shows empty
                    // metadata, so only the title and description appear.
                    DialogCallback finalMetadataListener = new DialogCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(finalTrack, TrackMetadata.empty());
                        }
                    };

                    // Get track info
                    if (pendingTrack.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(finalMetadataListener);
                        metadataTask = assetMetadataTask;
                        try {
                            String fileName = pendingTrack.uri;
                            // The asset path joins the playlist's folder (or Playlist.ASSET_FOLDER
                            // without a playlist) and the uri with a slash, unless the folder is
                            // empty. For example, folder "music" and uri "a.mp3" give
                            // "music/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            AssetFileDescriptor descr = getAssets().openFd(fileName);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{descr});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the progress dialog is removed and
                            // the info dialog appears with empty info.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(finalTrack, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(finalMetadataListener);
                        metadataTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{pendingTrack.uri});
                    }
                }
            } else {
                // Without a pending track, the progress dialog is removed without any lookup.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        // Each time the menu opens, this checks the submenu entries that match the saved shuffle
        // and repeat settings.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleModeSetting();
                item = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    default:
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestRingtonePermission. A denial, or an
        // empty result from a cancelled request, sets nothing. The pending values are cleared in
        // every case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();

        // When returning from the stopped state, an expandable list is re-expanded if the manager
        // reports EXPANDED, or reloaded with a one-day limit if it reports SAVED. Other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            status = Audio501644_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        saveStatePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        // These keys mirror the reads in onCreate; "LastBad7Html" must be spelled the same in both
        // places.
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, although the field keeps its old value.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set up play service
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once: serviceBinding blocks a second bind until onStop resets it. The START
        // action with BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent;
            intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters and nulls it, so the next
        // onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws whatever is known now; onServiceConnected refreshes again once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio501644_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // An established or still pending binding is undone; the flags are reset so `onStart` binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopTitleBlink();

        // Dropping these views stops the progress ticker on its next run and forces fresh lookups
        // after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int statusBarColor) {
        // A value of -1 means no swatch, and the control bar keeps its background. The status-bar
        // colour becomes the accent; -1 there again falls back to the theme.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    /**
     * Listens for broadcasts from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored whenever the service holds another list.
            if (!isPlaylistPlaying()) return;

            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    default:
                        break;

                    // Preparing shows the service's title and the pause button, and resets
                    // progress and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        stopTitleBlink();
                        // A shown title is cleared on stop, but the "no track" text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole UI, which also restarts the progress ticker.
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updateControlButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // Rows show playback state, so the list is redrawn on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormat.format(seek));
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Text that arrives while the service is stopped
                // and a real title is shown clears the title instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The constructor does not set owner, so it must be assigned before execute.
         * doInBackground reads the owner's fields from the worker thread.
         */
        Audio501644 owner;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object v) {
            // Runs on the UI thread and redraws the list only if something changed and the task
            // was not cancelled.
            Boolean wasCacheUpdated = (Boolean) v;

            if (!isCancelled() && wasCacheUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] v) {
            boolean wasCacheUpdated = false;
            CacheItem cacheItem;
            boolean isOnWiFi;
            String trackUrl;
            CacheItem.CacheState cacheState;
            AudioItem playlistTrack;
            boolean isPlaying;
            boolean isCurrentTrack;
            AudioItem serviceTrack;
            boolean autoDownload;

            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            } else {
                // Wi-Fi decides pinning, while any available network allows queued downloads to
                // start.
                isOnWiFi = NetworkUtils.isWifiConnected();
                autoDownload = NetworkUtils.isAvailable();

                if (owner.audioService != null) {
                    isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row counts as current.
                    serviceTrack = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        playlistTrack = owner.playlist.getItem(i);
                        if (playlistTrack == null) continue;

                        trackUrl = playlistTrack.uri;
                        isCurrentTrack = playlistTrack.isSameAs(serviceTrack);
                        if (owner.audioCacheService.containsEntry(trackUrl)) {
                            cacheItem = owner.audioCacheService.getCacheItem(trackUrl);

                            // Pinned entries stay pinned only on Wi-Fi with the cached file
                            // present. Downloaded entries are pinned under that condition and
                            // otherwise reset to NONE. Example: a downloaded track with its file
                            // on Wi-Fi is pinned, and after leaving Wi-Fi the next run unpins it.
                            if (cacheItem.pinned) {
                                // Streams keep their cache only while the cached file can be used.
                                if (!(isOnWiFi && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setPinned(trackUrl, false);
                                    wasCacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnWiFi && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(trackUrl, true);
                                } else {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                wasCacheUpdated = true;
                            }

                            cacheState = cacheItem.state;

                            // Queued entries start downloading when a network is available and the
                            // track is downloadable and not live. Entries marked playing or
                            // streaming that are not the service's current track become STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream()) {
                                    owner.audioCacheService.download(playlistTrack.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack)) {
                                owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                wasCacheUpdated = true;
                            }
                        }

                        // The current track's entry becomes STREAMING or PLAYING while the service
                        // plays, and PAUSED while it is paused.
                        if (isPlaying && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                cacheState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                owner.audioCacheService.setStatus(trackUrl, cacheState);
                                wasCacheUpdated = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                wasCacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the pinning rules are applied.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        playlistTrack = owner.playlist.getItem(i);
                        if (playlistTrack == null) continue;

                        trackUrl = playlistTrack.uri;
                        if (owner.audioCacheService.containsEntry(trackUrl)) {
                            cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                            if (cacheItem.pinned) {
                                if (isOnWiFi && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setPinned(trackUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isOnWiFi && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(trackUrl, true);
                                } else {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            wasCacheUpdated = true;
                        }
                    }
                }
            }

            // Boxed to fit the untyped AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(wasCacheUpdated);
        }
    }

    /**
     * Listens for broadcasts from the Audio Cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /*
             * No current actions to listen for.
             */
        }
    }

    /**
     * Listens for broadcasts from the Set Ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    //region Receivers
    /**
     * Receives broadcasts from PlaylistManagerService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameList;

            if ("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: true when the service has no list or holds
                // one the same as the current list, in which case the service is given the new
                // one.
                sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The saved settings override whatever modes the loaded list carries.
                RepeatMode repeatMode = getRepeatModeSetting();
                ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio501644_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first; then the adapter is rebound, the icons are
                    // redrawn and the list is saved back through the manager.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A service paused on this list starts the blink, as onServiceConnected does.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist could not load, expand.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except for the save, since the expand request already
                // asked the manager to save after expanding.
                sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatModeSetting();
                ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio501644_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.r.n.b.musik.hip.hop.Audio501644.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING needs handling
                // here, and it stops the refresh animation.
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null) {
                    switch (status) {
                        default:
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    //endregion
}
