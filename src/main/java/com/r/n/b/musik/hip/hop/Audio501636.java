/*
 * Runs a music playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * drives playback through a bound AudioService. Local broadcast receivers keep the seek bar, time
 * labels, title and play/pause buttons in step with the service. The playlist comes either
 * straight from resource arrays or, when expandable, from a playlist manager service that loads,
 * expands and saves it and reports back through PlaylistManagerReceiver; syncServicePlaylist and
 * refreshPlaylistView then hand it to the service and the list. The activity and service share one
 * Playlist object where they can, and many UI paths act only when isPlayingPlaylist confirms the
 * service is playing this activity's list. Binding and receiver registration happen in onStart and
 * are undone in onStop, and a per-row context menu sets sounds, shares, shows track metadata or
 * manages cached downloads.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshPlaylistView, which is
 * why the adapter is built with this passed three times.
 */
public class Audio501636 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO is
     * the filled-in info dialog, and DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code of the system write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request types for setting a track as a system sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three request types are also passed as the permission request code to
     * requestPermissions, so onRequestPermissionsResult can tell from the code alone which kind of
     * sound was being set.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Each row's context menu item uses one of these as its group id and the row position as its
     * item id; onContextItemSelected switches on the group and reads the position back from the
     * item id. Groups 14 and 15 are also handled there, as a plain play.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * fixed key it passes.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Label id from AppLabels, looked up once in onCreate while still -1; both share paths fall
     * back to the label text when they have no track text.
     */
    int sourceId = -1;
    private int toolbarColor;
    /**
     * pendingRequestType holds a REQUEST_SET_* value and pendingRingtoneType holds the playlist
     * row position, not a RingtoneManager type; both stay set across the rationale dialog, the
     * permission prompt and the system settings screen, and -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the shown
     * text instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * The start value has every bit set except bit 29, so it differs from the -1 that
     * applyToolbarColors treats as no color; primaryColor keeps it only if applyToolbarColors
     * finds neither a color nor a toolbar theme, while accentColor is overwritten on every
     * applyToolbarColors call.
     */
    private int primaryColor = -1 ^ (1<<29);
    private int accentColor = -1 ^ (1<<29);

    /**
     * The text last put in the title view; code compares it with the no_track string to decide
     * whether to replace it, and it is saved in onSaveInstanceState and shown again in onCreate.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected, serviceBinding while a bindService call is
     * pending; onStart binds only when both are false, and onStop unbinds when either is true,
     * which covers a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheServiceConnection only.
     */
    private boolean cacheConnected;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader pendingServiceLoad;

    /**
     * These flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry additionally needs hasPhoneService.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker on every tick; since it starts false, the first tick hides the time
     * label.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * showTrackInfo and the asset-failure path use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheSyncTask;

    /**
     * The inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position; the trackInfo strings below are the dialog
     * content and survive recreation through the saved state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the row whose info is being fetched and pendingTrackTask its running
     * task; showTrackInfo clears both, and cancelling the progress dialog cancels the task only
     * while it is still set.
     */
    AudioItem pendingTrackItem;
    MetadataTask pendingTrackTask;
    /**
     * Holds the uri of the last stream whose metadata request failed, written by
     * StreamInfoCallback.onError; volatile, so a write on one thread is seen by the next read on
     * another. isNewTrack returns false for that uri, so the same stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it gates saving in onStop, reloading in onRestart and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra on a fresh start, -1
     * meaning none; the service connection and refreshPlaylistView play it once a playlist and a
     * service are both present, then reset it.
     */
    private boolean autoPlayPending;
    private int rotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem stays null until onCreateOptionsMenu finds the refresh item, and also when
     * that item is removed; refreshAnimating records that the spinner should start once the item
     * exists; needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button and its cancel listener.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Control views are looked up lazily and cached; onStop drops seekBar and trackTitleView so
     * the next refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //==============================================================================================
    // ServiceConnection that binds to AudioService
    //==============================================================================================
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes; it syncs the controls, restores
        // blinking, shares one playlist between activity and service and then carries out any
        // waiting auto-play request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder hands over the service through its serviceReference, and the result may
            // be null, which is why the branches below test audioService again.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first so the seek bar, times and buttons match the
            // service before the playlist hand-off below.
            refreshControls();

            // The blinker is stopped in onStop, so a service still paused on this activity's list
            // gets its blinking back here after a rebind.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // Share the playlist with the service so that it can be controlled from outside this activity
            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds a non-empty list that isSameAs this one, and the
                // activity adopts the service's instance; it holds a different non-empty list,
                // which is left alone so other playback is not disturbed; or it holds none or an
                // empty one, and it receives this activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's playlist if it is the same one as this activity's
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object means index, shuffle order and player
                        // state changed by the service are seen here without copying; the adapter
                        // is switched to the same object so the rows reflect it.
                        playlist = servicePlaylist;
                        // Every hand-over in this activity resets startIndex to 0 and turns
                        // auto-resume off, here and in playTrack, the play button and the pause,
                        // stop and rewind menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Now that the service is running, an auto play request can be carried out
                if (autoPlayTrack >= 0)
                {
                    // Worked cases: service stopped, play the requested row; paused on another
                    // playlist, play it; playing anything, or paused on this same list, leave
                    // playback alone. In every case the request is used up by resetting
                    // autoPlayTrack to -1.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which may have changed while the
            // activity was unbound.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    //==============================================================================================
    // ServiceConnection that binds to AudioCacheService
    //==============================================================================================
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is reached through the same ServiceBinder wrapper as the audio
            // service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheConnected = true;

            // The cache file is selected first, then the named per-activity cache file is loaded
            // if no entries are found, so the order of these two calls matters.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio501636_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheConnected = false;
            // A pending load request has no service to run on once the connection drops.
            pendingServiceLoad = null;
        }
    };

    // Blink the time indicator while paused
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // The label may not be looked up yet; in that case a tick does nothing and
                    // does not flip the visibility flag either.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    // Update the seekbar every second while playing
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The updater is only scheduled while a service is present, but it can still fire
            // after onDestroy clears the reference.
            if (audioService == null) return;

            if (seekBar != null)
            {
                // The position is -1 while the stream is buffering
                int currentPosition = audioService.getCurrentPosition();
                // With a real position the bar and label show it, for example 75000 ms shows as
                // the TimeFormat text for 75 s; with -1 the label shows 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // The runnable schedules itself again every 1000 ms and stops on its own as
                    // soon as the service reports it is no longer playing.
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one track from title, artist, album and year, appending the uri
     * for remote tracks, and wraps it in the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    // Worked examples: title Song with artist A, album B, year 2001 gives Song (A,
                    // B, 2001); album B and year 2001 only gives Song (B, 2001); year only gives
                    // Song (2001); no artist, album or year leaves just Song.
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear) details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items get the uri after a space, for example Song (A) followed by its
                // uri; local items share only the text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // With no title the bare uri is used, without the detail brackets; with neither,
                // the listening_to string is formatted with an empty text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a row's track as a system sound once external storage write permission is held;
     * otherwise it asks for it and the rest happens in onRequestPermissionsResult with the
     * position kept in pendingRingtoneType.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingRequestType = type;
        pendingRingtoneType = position;

        // The rationale dialog is shown only when the platform says one is due; its OK button
        // sends the permission request with the saved type as request code, while cancel, Cancel
        // or any other button clear the pending request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio501636.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                return;
            }

            // Without a rationale the request goes straight out; the pending fields stay set
            // because onRequestPermissionsResult reads the position from them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Maps the request type to the RingtoneManager type; an unknown type does nothing but
        // still clears the pending request below.
        switch (type)
        {
            case REQUEST_SET_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct success so a later settings-screen result in onActivityResult
        // does not replay this request.
        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMillis; the result arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.LOAD", null, this, Audio501636_PlaylistManager.class);
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501636_playlist.json");
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Fills the trackInfo strings read by onPrepareDialog from the playlist item and, for streams,
     * the fetched metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;
        // The empty check compares by reference, so only the very object returned by
        // TrackMetadata.empty() counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String linebreak = System.getProperty("line.separator");
            // With a song title the dialog title has the item title, a blank line and the song,
            // for example Stream A, blank line, Artist - Song; without one it is just the item
            // title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + linebreak + linebreak + metadata.getSongTitle() : item.title;
            // online other than 0 selects the online status string; then come one line each for
            // current and unique listeners, peak, maximum listeners and bitrate, joined by the
            // platform line separator.
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linebreak +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + linebreak +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + linebreak +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + linebreak +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks and from the asset-failure path; the pending fields are cleared
     * at once so a later cancel of the progress dialog no longer cancels a finished task, and the
     * dialog swap is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // removeDialog drops the progress dialog entirely, so the next showDialog
                        // for it builds a new one through onCreateDialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        fillTrackInfo(item, metadata);
                        // A freshly fetched dialog opens scrolled to the top; only a restored
                        // dialog uses a saved scroll position.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewTrack(item.uri);
                    }
                });
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the muted accent color and shuffle mode in the
     * primary color; the shuffle case keeps whichever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
     * stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching to shuffle reorders the activity's list immediately.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when there is no activity list or the
            // two orders differ, so a list already in the activity's order is not reshuffled into
            // a different one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by enum name under PLAYLIST_MODE; getShuffleModePref parses it back
        // with valueOf, so stored values always round-trip.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Off shows the plain repeat icon in the accent color; one-track shows the repeat-one icon and
     * all-tracks the plain icon, both in the primary color set on the closing line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, redraws the indicator, stores
     * the mode by name under REPEAT_MODE and shows the optional message; a null or empty message
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one listener that tells them apart by the which value; the cancel
     * listener handles back-press and outside-touch dismissal, which no button reports.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing and the list is this activity's; for example
     * playing another activity's list still shows Play here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingPlaylist();

        // Show either the Play button or the Pause button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise the
     * answer comes from the file system at the path the cache service gives.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri except the one whose metadata request last failed, so the info
     * dialog skips a repeat network request for a stream known to fail.
     */
    private boolean isNewTrack(String trackUrl)
    {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then explains why the system write-settings screen is needed; OK
     * opens that screen and the request resumes in onActivityResult, while Cancel or dismissal
     * clear it.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestType = type;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the settings entry for the app it names
                            // rather than the list of all apps.
                            intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // The receiver has already assigned the new list to playlist before calling, so
                // this compares the service's list with the new one; equal lists skip the index
                // carry-over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    // The service's index is kept if it still names the service's current item;
                    // otherwise the current item is looked up in the new list by identity, then by
                    // uri. Example: the service plays item X, which moved from row 3 to row 5
                    // after expanding, so the new list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // Find a matching item in the new playlist if possible
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so rows drawn from the new list show the same playing
                // or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing; the single toast is created on first use and updated in
     * place.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color from the toolbar theme attribute; the accent
     * becomes the theme's inactive shade of that primary, or the primary itself when no toolbar
     * theme is set.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // The accent defaults to the primary color so the indicators are tinted even without a
        // toolbar theme.
        accentColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }

        // Playback controls, title and time labels use the primary color; the shuffle and repeat
        // indicators start in the accent color until their update methods pick a color by mode.
        ImageView playControl = (ImageView)findViewById(R.id.play);
        if (playControl != null) playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseControl = (ImageView)findViewById(R.id.pause);
        if (pauseControl != null) pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(primaryColor);
        ImageView prevControl = (ImageView)findViewById(R.id.prev);
        if (prevControl != null) prevControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextControl = (ImageView)findViewById(R.id.next);
        if (nextControl != null) nextControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(primaryColor);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the position names an
     * item, the item is not a live stream and, for ringtones, that the device has phone service;
     * each failure shows a long toast and stops.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual work runs in SetRingtoneService, which is given the item, the
                    // playlist's folder and the RingtoneManager type; its results arrive as
                    // broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Makes the row current in the activity's list, gives that list to the service and tells the
     * service to play the row; nothing is sent when the adapter has no item there or no service
     * reference exists.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // The item is read from the adapter rather than from the playlist, so a row only plays if
        // the adapter can supply it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // The play action and class come from the service object itself, and the row index
            // travels as the TRACK_INDEX extra.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached view makes the next setTrackTitleText look it up again.
            trackTitleView = null;

            // After onStop unbinds, the service reference survives but the binding does not;
            // binding again brings refreshControls through onServiceConnected instead of calling
            // it here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types; in
     * this file it is only called with those.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Registers an empty playlist descriptor with the manager, then asks it to expand the resource
     * arrays into that playlist; the result comes back as PLAYLIST_EXPANDED or an ERROR with
     * status ERROR_EXPANDING, either of which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501636_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501636/playlist_939981_647135_501636";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();
        // The manager must hold the descriptor before the EXPAND request is sent, because the
        // request carries only resource ids and the file name.
        Audio501636_PlaylistManager.setCurrentPlaylist(builder.build());

        // Files, titles, descriptions and track types are passed as four parallel resource array
        // ids.
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501636_track_files);
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501636_track_titles);
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501636_track_descriptions);
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501636_track_types);
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501636_playlist.json");

        // Tell the playlist manager to save the playlist after expanding it
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll row and then carries out
     * any auto-play request with the same rule as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created only once; later calls just swap in the new playlist object.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501636));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // The scroll row comes from the activity's own preferences under listIndex, written by
        // savePlaybackState; 0 when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Both a playlist and a service are required, so a request made before either exists waits
        // for the other path to handle it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no request pending it returns here; otherwise row 0 plays under the same
                // stopped or paused-elsewhere rule, and the flag is cleared either way.
                if (!autoPlayPending) return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed named preference file holds the shuffle and repeat modes, separate from the
     * activity-private file getPreferences uses for scroll and player state.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; only if no preferences object is available
     * does it fall back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode mode;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatModePref for the shuffle mode, stored under PLAYLIST_MODE and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, and when a playlist exists its player state name and
     * current index; nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION, for example with no row fully visible, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null)
            {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used by most UI updates: true only when the service's list isSameAs this activity's
     * list.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Needed for write settings permission
    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a separate grant checked with
        // Settings.System.canWrite; older versions always return true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone service; only an explicit PHONE_TYPE_NONE, as
        // on a Wi-Fi-only tablet, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared because the action view is already expanded.
            refreshAnimating = false;
        }
        else
        {
            // Started later, once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Unlike refreshControls, this keeps the bar's listener and maximum and only zeroes the
     * progress and the current time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        // The flag is cleared even without a menu item, so a spinner still waiting for its item is
        // abandoned too.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Rebuilds every control from the service state: when the service plays this list it enables
     * seeking and shows position, duration and title; otherwise it disables the bar and shows zero
     * times and the no_track title.
     */
    private void refreshControls()
    {
        // Looked up again on each call because onStop drops the reference; if the layout has no
        // seek bar nothing below runs.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // Before the player is prepared the duration is unknown, so only the progress is
                // zeroed.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is empty or still no_track, so an error message shown
                    // earlier is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // The position is -1 while the stream is buffering
                    String timeString;
                    // Example: at 83000 ms the bar moves to 83000 and the label shows the
                    // TimeFormat text for 83 s; while buffering the position is -1 and the label
                    // shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 is shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Update progress every second if playing
                    if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; only user drags seek, and only when the
                // service is still playing this list, while the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {  }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {  }
                });

                // The play/pause swap reflects the service state only on this path; every other
                // path shows Play.
                updatePlayButtons(audioService.isPlaying());
                return;
            }

            // Reached when no service exists or it plays another list, so the controls show an
            // idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();

            // Rows are redrawn so any playing marker from the service's state disappears.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * The manager saves whatever playlist it holds, so it is given the current one before the SAVE
     * request is sent.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.action.SAVE", null, this, Audio501636_PlaylistManager.class);
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501636_playlist.json");
        Audio501636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null) titleBlinker.start();
    }

    /**
     * Both the blinker and the label must exist; the label is made visible again because the
     * blinker may have left it hidden.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group and the row position as item id, which
     * onContextItemSelected decodes; a row without an item still gets the sound and share entries
     * under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without phone service, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasPhoneService()) menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio501636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names of possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Runs when the user returns from the write-settings screen; if writing is now allowed the
     * pending request resumes through setSoundWithPermission, which still checks storage
     * permission, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRingtoneType != -1)
                {
                    setSoundWithPermission(pendingRequestType, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the playback control buttons; play, pause and stop go to the service as intents,
     * while previous and next only move the local selection when the service is playing a
     * different list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always gives this activity's list to the service and starts at the list's
                // current index, or row 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent whatever list the service is playing.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next skip inside the service only when it plays this list; otherwise
            // the current row moves in the local list and the rows are redrawn, without starting
            // playback.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // A two-state toggle: sequential becomes shuffle and anything else becomes sequential,
            // each with its own toast.
            if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatModePref();
            switch (mode)
            {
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
     * Dispatches a row context menu choice: the group id picks the action and the item id is the
     * row position, as set up in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        // Items from this activity's row menus always carry a position of 0 or more, so -1 marks
        // an item for the superclass.
        if (position == -1) return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Only the pending item is stored here; showing the progress dialog runs onPrepareDialog,
        // which starts the fetch task for it.
        if (groupId == MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        AudioItem item;
        // Cases that break instead of returning still end in the closing return true, so every
        // group handled here counts as consumed.
        switch (groupId)
        {
            case MENU_RINGTONE:
                // Each sound entry first needs the write-settings grant; with it the storage
                // permission step follows, without it the explanation dialog and system screen
                // come first, and both paths keep the position.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            case MENU_SHARE:
                if (shareAllowed)
                {
                    Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null)
                        {
                            String trackText = buildShareText(item);
                            // Falls back to a listening_to line with the app label when the share
                            // text is empty.
                            if (trackText.length() == 0) trackText = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                break;
            // Downloads a track and asks the cache service to play it when done, by handing over a
            // PendingIntent that sends the PLAY action with this row's index to AudioService.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // one is not merged with an earlier pending intent for an equal Intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent autoPlayIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The playlist id, manager prefix and optional title travel with the play
                        // request so the service side can tell which playlist the index refers to.
                        autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501636_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                        }

                        // A nested PendingIntent for loading the saved playlist file is included
                        // in the play request.
                        Intent loadPlaylistIntent = Audio501636_PlaylistManager.createLoadIntent(this, "Audio501636_playlist.json");
                        autoPlayIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a connected cache service the download starts by direct call;
                        // otherwise an intent to AudioCacheService carries the same uri, autoplay
                        // flag and play intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true, autoPlayPendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // A plain download with no autoplay; live streams and non-downloadable items are left
            // alone and the case falls to the closing return true.
            case MENU_DOWNLOAD:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a connected cache service; there is no intent fallback as there is
            // for download and delete.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both just play the row, like a normal row click.
            case 14:
            case 15:
                // Play the selected track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is current in the service's list while the
            // service plays this activity's list; for other rows nothing is sent.
            case MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Rewind always clears the cached listening progress for the row when the cache
            // service is connected, and also seeks the player to 0 when that row is the one
            // playing; the list is redrawn only if something changed.
            case MENU_REWIND:
                if (audioService != null && playlist != null)
                {
                    boolean modified = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, directly or through a DELETE intent to
            // AudioCacheService when not connected.
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", item.uri);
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
     * Builds the controls and list, restores saved dialog and title state, reads any auto-play
     * request and then either loads, builds or waits for the playlist depending on the manager's
     * state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501636_activity_title);

        // Inflate the audio controls area
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // A missing stub, or a stub whose inflate returns null, leaves the screen without the
        // controls area; every lookup below tolerates the missing views.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // Unlike the controls, the list view is required: it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId is only looked up while still unset.
        if (sourceId == -1)
        {
            sourceId = AppLabels.getLabelId(this);
        }

        boolean showTrackInfoAfterLaunch;
        if (savedInstanceState != null)
        {
            showTrackInfoAfterLaunch = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoAfterLaunch;
            // The saved key name must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the activity was destroyed also counts as showing
            // track info, so the playlist load below uses a max age of 0.
            if (pendingTrackItem != null) showTrackInfoAfterLaunch = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is put back into the view right away, before any service state
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // These three flags restore the refresh spinner, the refresh menu item and the
            // load-or-save behaviour after recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfoAfterLaunch = false;
        }

        Intent i = getIntent();
        // The launching intent is read only on a fresh start, so a recreated activity does not
        // replay its auto-play request.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Any auto-play of row 0 starts out not pending; only an explicit AutoPlayTrack extra
        // triggers playback.
        autoPlayPending = false;

        // If the manager is already busy with this playlist, a new load is not started; its result
        // arrives through the receiver registered in onStart.
        if (!Audio501636_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501636_track_types, R.array.Audio501636_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Loads the saved file if it is at most 86400000 ms, that is 24 hours, old; while
                // the track info dialog is shown or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showTrackInfoAfterLaunch ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501636/playlist_939981_647135_501636";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio501636_track_files,
                        R.array.Audio501636_track_titles, R.array.Audio501636_track_descriptions,
                        R.array.Audio501636_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is computed here since no
            // saved state supplies it; after recreation the saved flag is already set.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio501636_track_types, R.array.Audio501636_track_files);
            }
            // Keep the refresh animation going if the playlist is still being expanded
            if (Audio501636_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current screen rotation is stored once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 makes the first color pass take the toolbar theme's colors; onToolbarSwatchReady may
        // apply others later.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs; their content is filled or their work started in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The content view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog shown while the metadata task runs.
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the running task and forgets the pending item
                                // so the dialog is not restored later; after showTrackInfo has
                                // cleared the task, a cancel does nothing here.
                                if (pendingTrackTask != null)
                                {
                                    pendingTrackTask.cancel(true);
                                    pendingTrackTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return getTrackInfoDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, shows or removes the share item, and keeps the refresh item only
     * for playlists that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its share icon.
        if (shareMenuVisible)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If expandPlaylist ran before the menu existed, the deferred spinner is started now that
        // the refresh item is known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passing the menu and inflater lets the superclass add its own items to the same menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the service reference so later callbacks see no
     * service.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items marked as handled return true, and the shuffle items and
     * unknown ids are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Store the scroll position before refreshing
                savePlaybackState();
                // Expanding reloads the resource arrays through the manager and starts the
                // spinner.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat items act only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // With a prepared service the now-playing text is shared unless it is empty or
                // no_track, and the uri of a remote current item is appended after a space.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared service the playlist's current row supplies the text,
                    // built the same way as for the row context menu.
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                // If neither source gave text, the listening_to line is built from the app label.
                if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            // Shuffle items change the mode and then still reach the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent to the service whatever list it plays.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo strings, or for the progress dialog starts the task
     * that fetches them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // An empty title falls back to the track_has_no_title string.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each of the five sections has a heading, a divider line and a text view, all
                    // shown when its string is non-empty and all hidden otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is done
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting the scroll runs it after the dialog has laid out its text;
                            // scrolling at once could be clamped to a shorter layout.
                            if (scrollView != null) scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Start the task that gets the track info
                AudioItem item = pendingTrackItem;
                // Streams, assets and other files each get their own fetch; every path ends in
                // showTrackInfo, which replaces the progress dialog with the info dialog.
                if (item != null)
                {
                    // Live streams are queried for stream metadata unless their uri already
                    // failed, in which case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrack(item.uri))
                        {
                            pendingTrackItem = item;
                            StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamInfoCallback);
                            pendingTrackTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // Files are read through FileInfoCallback, which always shows the dialog with
                    // empty metadata once the task reports.
                    pendingTrackItem = item;
                    FileInfoCallback fileInfoCallback = new FileInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileInfoCallback);
                        pendingTrackTask = assetTask;
                        try
                        {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            // Example: folder sounds and file a.mp3 give sounds/a.mp3; a null or
                            // empty folder leaves just a.mp3. With no playlist the
                            // Playlist.ASSET_FOLDER folder is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still opens from the
                            // item's own data through a posted ShowTrackInfoRunnable.
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Any other file is read from its uri in the background.
                    FileInfoTask fileTask = new FileInfoTask(fileInfoCallback);
                    pendingTrackTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // Don't leave the progress dialog hanging
                if (handler != null)
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // dismissed on the next main-thread turn.
                    handler.post(new DismissDialogRunnable(this));
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatModePref();
                // Off is the default check; ONE_TRACK and ALL_TRACKS select their own items.
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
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
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the REQUEST_SET_* type from setSoundWithPermission; on a grant the
     * pending row is set as that sound, and any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, an ad refresh plus a fresh expand if the manager reports EXPANDED,
     * or a load accepting a file up to 24 hours old if it reports SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio501636_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over an instance across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the failed stream uri, the info dialog's content and scroll,
     * the refresh flags and the title, all read back under the same keys in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service, registers the three local receivers and refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START action and PLAYER_TYPE 0 are sent with the bind request.
            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register to be notified when the service's state changes
        if (audioServiceReceiver == null)
        {
            // The service's state, now-playing text, position, track and error broadcasts all go
            // to one AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Ringtone and playlist receivers are registered once per start; onStop unregisters them
        // and sets the fields back to null so the next start registers again.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the last known state until the service connection supplies fresh values.
        refreshControls();
    }

    /**
     * Saves the playlist, stops background work, unbinds, unregisters receivers and resets view
     * state so the next onStart begins from scratch.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist so that it can be restored the next time
        if (playlistExpandable && !Audio501636_PlaylistManager.isSavingOrExpanding(this))
        {
            // A save is skipped while the manager is already saving or expanding, since that would
            // overlap its own write.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a bind is pending also cancels that pending connection.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer is stopped here. onServiceConnected starts it again after the next bind
        // if playback is still paused.
        if (titleBlinker != null) titleBlinker.stop();
        // The label is made visible since the stopped blinker may have left it hidden.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Dropping cached views makes refreshControls and setTrackTitleText look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background alone; otherwise the footer takes the toolbar's
     * primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int newBarPrimaryColor, int newAccentColor)
    {
        if (newBarPrimaryColor != -1)
        {
            toolbarColor = newBarPrimaryColor;

            // Background of the playback controls
            LinearLayout footer = (LinearLayout)findViewById(R.id.music_controls);
            if (footer != null) footer.setBackgroundColor(toolbarColor);
        }
        // The new accent color becomes primaryColor for the controls; a -1 accent falls back to
        // the toolbar theme in applyToolbarColors.
        applyToolbarColors(newAccentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Sets the layout that holds the list, the controls stub and the ad layout this activity
        // looks up.
        setContentView(R.layout.audio_main);
    }

    //==============================================================================================
    // BroadcastReceiver for SetRingtoneService results
    //==============================================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Tells apart the two results SetRingtoneService broadcasts, as filtered in onStart;
         * neither branch changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //==============================================================================================
    // BroadcastReceiver for updating the GUI when the playlist manager has broadcast its status
    //==============================================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager's load, expand, save and error broadcasts, replacing the
         * shown playlist when a new one arrives.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before replacing the playlist, since it always matches afterwards
                boolean serviceMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the playlist is replaced, because with no
                // preferences object the fallback would read the new list's modes.
                Playlist.RepeatMode repeatModePref = getRepeatModePref();
                Playlist.ShuffleMode shuffleModePref = getShuffleModePref();

                // The manager keeps the result as its current playlist; a null result changes
                // nothing.
                Playlist newPlaylist = Audio501636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The loaded list takes the user's stored modes instead of whatever was saved
                    // with it.
                    playlist.repeatMode = repeatModePref;
                    playlist.shuffleMode = shuffleModePref;

                    // Order matters: the service gets the list first, then the rows, indicators
                    // and a save of the merged state.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    // If the service had no list or was playing the old one, it is given the new
                    // list too, covering cases where syncServicePlaylist returned early.
                    if (serviceMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // Blinking resumes if the service is paused on this newly loaded list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file was usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Checked before replacing the playlist, since it always matches afterwards
                boolean serviceMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Same replacement steps as for a load, but without saving here, because
                // expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatModePref = getRepeatModePref();
                Playlist.ShuffleMode shuffleModePref = getShuffleModePref();

                Playlist newPlaylist = Audio501636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModePref;
                    playlist.shuffleMode = shuffleModePref;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.r.n.b.musik.hip.hop.Audio501636.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null)
                {
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus)
                    {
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

    //==============================================================================================
    // BroadcastReceiver for AudioCacheService updates
    //==============================================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //==============================================================================================
    // BroadcastReceiver for updating the GUI when AudioService changes
    //==============================================================================================
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from service broadcasts, but only while the service plays this
         * activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another activity's playlist are ignored, so this screen does not
            // show that playback.
            if (!isPlayingPlaylist()) return;

            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra holds a PlaybackState enum name, parsed below with valueOf.
                String stateString = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new title and the Pause button at once and zeroes
                    // position, before the player can report real values.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows Play and blanks the title unless it already
                    // says no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing does a full refresh, which also schedules the once-a-second seek
                    // updater.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows Play and blinks the time label until playback resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position broadcast, for example after a seek, moves the bar and label; a
                // missing extra counts as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped and a title is shown blanks the title instead, matching the Stopped
                // handling.
                String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitleText(text);
            }
        }
    }

    // Shows the track info once the stream metadata has been read
    private static final class StreamInfoCallback implements StreamInfoTask.ResultListener
    {
        /**
         * Holds the activity and item directly, so the result can reach showTrackInfo without an
         * inner-class link.
         */
        private final Audio501636 activity;
        private final AudioItem item;

        StreamInfoCallback(Audio501636 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackMetadata metadata)
        {
            // Metadata from the stream is shown together with the item's own title and
            // description.
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public void onError(String html, int code)
        {
            // The failed uri is remembered so isNewTrack rejects it and the next request for this
            // stream opens the dialog at once with empty metadata.
            activity.lastBadHtml = item.uri;
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    // Shows the track info once the file metadata has been read
    private static final class FileInfoCallback implements DialogCallback
    {
        private final Audio501636 activity;
        private final AudioItem item;

        FileInfoCallback(Audio501636 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            // The dialog is filled from the item with empty metadata, so no stream statistics
            // section appears for files.
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Posted when an asset file cannot be opened, so the info dialog still appears with the item's
     * own data.
     */
    private static final class ShowTrackInfoRunnable implements Runnable
    {
        private final Audio501636 activity;
        private final AudioItem item;

        ShowTrackInfoRunnable(Audio501636 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    private static final class DismissDialogRunnable implements Runnable
    {
        private final Audio501636 activity;

        DismissDialogRunnable(Audio501636 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Dismisses the progress dialog when onPrepareDialog finds no pending item to fetch.
            activity.dismissDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cache service and audio service the task reads on its
         * background thread.
         */
        Audio501636 activity;

        /**
         * Walks every playlist row and aligns its cache entry with the files on storage and with
         * the service's playback; returns whether any entry changed so onPostExecute can redraw
         * the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage availability decides whether cached files can count as present; network
                // availability decides whether queued downloads start.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadReady = NetworkUtils.isAvailable();
                if (activity.audioService != null)
                {
                    // Playing states are only marked when the service plays this list; otherwise
                    // the current item is AudioItem.empty(), which the rows are compared against.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on every row, so onStop's cancel ends a
                    // long walk early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone, or whose storage is unavailable,
                            // is unpinned; a pinned entry with its file present is left as it is.
                            if (cacheItem.pinned)
                            {
                                if (!(storageReady && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // State is read from the cacheItem fetched above, so a change made
                            // just now by setStatus may not show in it.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry starts downloading once the network is available, but
                            // only for downloadable non-live items.
                            if (downloadReady && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row in the service's list gets STREAMING or PLAYING while
                        // playing, PAUSED while paused, and is left unchanged in any other state.
                        if (playingPlaylist && isCurrent)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the pinned and downloaded reconciliation runs, with
                    // the same rules as above; example: an unpinned downloaded entry whose file
                    // exists becomes pinned and counts as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.containsEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
