/*
 * Runs an audio playlist screen: a RecyclerView of tracks sits above a control bar whose play,
 * pause, seek and title views mirror AudioService. The activity binds to that service in onStart,
 * releases it in onStop, and hears from it through local broadcasts. The playlist is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio501656_PlaylistManager; those results arrive in PlaylistManagerReceiver and are then handed
 * to the service. Shuffle and repeat live in shared preferences and are copied into both the local
 * and the service playlist. Row context menus drive downloads, sharing, track-info dialogs and a
 * permission chain for saving a track as a ringtone, notification or alarm sound.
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
 * The three interfaces route input here: onClick serves the control-bar buttons, onItemClick plays
 * a tapped row, and onCreateItemContextMenu builds the per-row menu whose choices come back
 * through onContextItemSelected.
 */
public class Audio501656
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Index that AppLabels uses to fetch the label that fills share text when nothing better is
     * available; -1 means not yet looked up, and onCreate looks it up only while it is still -1.
     */
    int appLabelId = -1;

    /**
     * The broadcast manager
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The service receiver
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * The ringtone receiver
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private int barColor;              // The background color for the music controls
    /**
     * While both pending fields hold values, onActivityResult treats a save as still owed after
     * the write-settings screen, and onRequestPermissionsResult uses pendingTrackIndex as the row
     * to save.
     */
    private int pendingRequestCode = -1;     // The request code we are waiting for permission for
    private int pendingTrackIndex = -1;      // The list position we are waiting for permission for
    /**
     * The playlist receiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Replaced in every onStart by the value from PodcastPreferences, so the STREAM initializer
     * only covers the time before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterward, so each new status message replaces
     * the text of this one Toast instead of building another.
     */
    private Toast toast = null;                   // The toast

    /**
     * Both colors start from the same literal and are recomputed by applyTheme; normalColor tints
     * the transport buttons and the time and title text and marks shuffle or repeat as on, while
     * activeColor marks them as off.
     */
    private int normalColor = -536870913;        // The text color
    private int activeColor = -536870913;        // The active color

    //////////////////////
    // SERVICE SUPPORT
    private boolean serviceBound = false;             // If the service is bound
    /**
     * Filled only in onServiceConnected from the binder and cleared in onDestroy; it is null until
     * the first connection, which is why callers check it before sending intents or reading
     * playback state. onStop unbinds but leaves this reference in place.
     */
    private AudioService audioService;                // The audio service that does playback
    /**
     * Set just before bindService so a second onStart or a playTrack call does not bind again
     * while the connection callback is still outstanding; onStop unbinds when either this or
     * serviceBound is set, then clears both.
     */
    private boolean bindPending = false;              // If a bind request is pending
    /**
     * The cache service that does caching
     */
    private AudioCacheService cacheService;
    /**
     * Whether the cache service is bound
     */
    private boolean cacheBound;
    /**
     * The cache synchronizing task
     */
    private CacheSyncTask cacheTask;

    private TrackInfoLoader playlistLoadTask;

    /**
     * Each switch governs both halves of its feature: whether onCreateItemContextMenu adds the
     * entry and whether onContextItemSelected acts on it. shareMenuEnabled alone controls the
     * toolbar share item in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    //

    //////////////////////
    // ANIMATION SUPPORT
    private boolean blinkVisible = false;         // State of the blink icon
    /**
     * Each tick flips the current-time view between visible and invisible so a paused position
     * flashes; because blinkVisible starts false, the first tick hides the view. Ticks before
     * currentTimeView has been looked up do nothing, and stopBlink halts the timer and forces the
     * view back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio501656.this.currentTimeView != null)
            {
                Audio501656.this.currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Built while the activity is being constructed, so it posts to the main thread; the metadata
     * callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Whether the action bar items are refreshing
     */
    private boolean refreshInProgress;

    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes it otherwise. The value survives recreation through the saved bundle.
     */
    private boolean refreshNeeded;

    /**
     * Set when the platform asks for a non-configuration instance during recreation, and cleared
     * again in onPause.
     */
    private boolean retaining;

    /**
     * The recycler view
     */
    protected RecyclerView recyclerView;                      // The recycler view
    /**
     * The layout manager
     */
    protected LinearLayoutManager layoutManager;               // The layout manager

    //////////////////
    // UI SUPPORT
    private ImageButton playButton;               // The image button for the play button
    private ImageButton pauseButton;              // The image button for the pause button
    private TextView totalTimeView;               // The text view of the total time
    private TextView currentTimeView;             // The text view of the current time
    private TextView titleView;                   // The text view of the title
    private String statusText;                    // The text that was last set in the title view
    private SeekBar seekBar;                      // The seek bar for the tracks
    //

    //////////////////
    // PLAYLIST SUPPORT
    private Playlist playlist;                    // The current playlist

    /**
     * Decides which route the playlist takes: when true it comes from Audio501656_PlaylistManager,
     * is saved in onStop and is reloaded in onRestart; when false, onCreate builds it from
     * resource arrays.
     */
    private boolean playlistExpandable;           // If the playlist is expandable
    /**
     * autoPlayTrack comes from the AutoPlayTrack extra on a fresh launch only; refreshList or
     * onServiceConnected plays it once both the service and the playlist are present, then resets
     * it to -1. autoPlayPending asks for track 0 instead and is likewise cleared once used.
     */
    private boolean autoPlayPending;              // If there is a request to auto play on a track
    private int autoPlayTrack = -1;               // An auto play track
    //

    //////////////////
    // TRACK INFO
    /**
     * Whether the track info dialog is showing
     */
    boolean showingTrackInfo;
    /**
     * The view shown in the track info dialog
     */
    private View trackInfoView;
    /**
     * The last stream HTML that was retrieved
     */
    volatile String lastBadHtml;
    /**
     * The current task, if any, to get stream or file metadata
     */
    MetadataTask infoTask;
    /**
     * The audio item for the track information shown in the track info dialog
     */
    AudioItem pendingItem;

    /**
     * Text shown by the track-info dialog (id 2). Each field is filled before showDialog(2) and
     * saved in onSaveInstanceState, so a recreated activity redraws the same content; null or
     * empty values hide their row in onPrepareDialog, and trackInfoScrollY restores the dialog's
     * scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;


    ///////////////////////////////////////
    // ANDROMOACTIVITY INTERFACE

    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.recycler, since onCreate uses it without a null check; the
        // music_controls stub and the individual controls are all optional lookups.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio501656_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return toolbarHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Order matters here: the control views and the RecyclerView must exist before saved state
     * calls setTrackTitle, and before a playlist is built and handed to refreshList. The playlist
     * then comes by one of three routes: a manager load for an expandable playlist, a direct build
     * from resource arrays, or nothing at all when the manager is already busy and its broadcast
     * will deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501656_activity_title);

        // setInflatedId(NO_ID) leaves the inflated root's own id in place; onToolbarSwatchReady
        // later looks up R.id.music_controls and casts it to LinearLayout, so the bar tint applies
        // only if the inflated layout carries that id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility; the other controls only need a listener and are not kept.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = findViewById(R.id.prev);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        //////////////////////
        // ADD RECYCLERVIEW
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored;
        if (appLabelId == -1)
        {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Restores the track-info content and the toolbar flags. restored is true only when a
        // metadata fetch was in progress, and that later forces the playlist load to use a zero
        // maximum age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState, including
            // LastBad7Html, which is spelled the same way in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restored = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setTrackTitle both shows the restored text and stores it back into statusText.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restored = false;
        }
        // END ADD RECYCLERVIEW
        //////////////////////

        ////////////////////////////////////
        // Handle any request to auto play
        Intent i = getIntent();
        // Auto-play is read only on a fresh start; after recreation the extra is ignored, so the
        // same track is not started a second time.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i
                    .getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = i
                    .getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // END Handle any request to auto play
        ////////////////////////////////////

        boolean expandable;
        // When the manager is idle, an expandable playlist is requested from it and a fixed one is
        // built on the spot. When the manager is already loading or expanding for an earlier
        // instance, nothing new is started; the result reaches PlaylistManagerReceiver once
        // onStart registers it.
        if (!Audio501656_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this,
                    R.array.Audio501656_track_types, R.array.Audio501656_track_files);
            playlistExpandable = expandable;
            if (expandable)
            {
                refreshNeeded = true;
                // A maximum age of 0 is passed when the track-info dialog was showing or a fetch
                // was pending; otherwise 86400000 is sent as the MAX_AGE_MILLISECS extra.
                long maxAge = ((showingTrackInfo || restored)
                        ? 0L
                        : 86400000L);
                loadPlaylist(maxAge);
            } else
            {
                // The path and owner class set here are the same values expandPlaylist uses, and
                // the shuffle and repeat modes come from shared preferences, so the new playlist
                // matches what the indicators show.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501656/playlist_939981_647135_501656";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio501656_track_files,
                        R.array.Audio501656_track_titles,
                        R.array.Audio501656_track_descriptions,
                        R.array.Audio501656_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else
        {
            // The flags are recomputed only on a fresh start; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Audio501656_track_types, R.array.Audio501656_track_files);
                playlistExpandable = expandable;
                refreshNeeded = expandable;
            }
            // If an expansion is running, the refresh spinner is requested now;
            // updateRefreshProgress leaves refreshInProgress set until the menu exists.
            if (Audio501656_PlaylistManager.isExpanding(this))
            {
                updateRefreshProgress();
            }
        }

        // Have the system handle the volume button for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 tells applyTheme to derive the text color from the toolbar theme rather than
        // from a palette swatch.
        applyTheme(-1);

    } // END onCreate

    /**
     * A barColor of -1 means there is no bar color, so the control background is left alone;
     * swatchTextColor is passed on unchanged, and -1 there makes applyTheme fall back to the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int swatchTextColor)
    {
        if (barColor != -1)
        {
            this.barColor = barColor;

            // Set the color of the playback control background to match the re-coloring of the title bar so they blend together.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.barColor);
            }
        }
        applyTheme(swatchTextColor);
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh item is kept only for expandable
     * playlists, and its reference is stored so the two progress helpers can animate it; a refresh
     * requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Add the menu items
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                updateRefreshProgress();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // END onCreateOptionsMenu

    /**
     * Null whenever the menu has no refresh item or has not been built yet; both progress helpers
     * check it before use.
     */
    private MenuItem refreshItem;

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries always reflect
     * the stored preferences rather than the state when the menu was first created.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu m = item.getSubMenu();
            if (m != null)
            {
                // Only SEQUENTIAL maps to the off entry; any other mode checks the on entry.
                MenuItem subItem = m.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu m = item.getSubMenu();
            if (m != null)
            {
                MenuItem subItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ALL_TRACKS:
                        subItem = m.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        subItem = m.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                        subItem = m.findItem(R.id.repeat_mode_off);
                        break;
                    default:
                        subItem = m.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These are managed dialogs: the platform calls this once per id, and onPrepareDialog on every
     * showDialog. Id 2 is the track-info view and stays cached, so its text is refilled each time.
     * Id 3 is the progress dialog, and the fetch paths remove it with removeDialog(3), so the next
     * request builds it again and restarts a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag on OK or cancel stops onPrepareDialog from refilling
                        // the view and stops onSaveInstanceState from saving its scroll offset.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Getting track info progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner while a task runs abandons the fetch and forgets
                        // pendingItem, so a later recreation does not resume it; the dialog is
                        // then removed so it is rebuilt on the next request.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 this copies the trackInfo fields into the dialog view. For id 3 it starts the
     * metadata fetch for pendingItem, choosing a stream task, an asset task or a file task by the
     * item's type and location.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section below follows one rule: a non-empty value shows its heading, divider
            // and text, while a null or empty value hides all three. Views that are missing are
            // skipped.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView t = trackInfoView.findViewById(R.id.title_text);
                if (t != null)
                {
                    // An empty or null title falls back to the no-title string rather than hiding
                    // the row.
                    t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null)
                    {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // because a ScrollView clamps scrollTo to its current content height.
                        // trackInfoScrollY is 0 for freshly fetched info and the saved offset
                        // after recreation.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null)
                    {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)
        {
            // This is where we try to (re-)get the metadata in case it wasn't available when the menu item was selected
            final AudioItem nextItem = pendingItem;
            // pendingItem is copied into a final local so the callbacks below keep the item even
            // after the field has been cleared.
            if (nextItem != null)
            {
                // A live stream is fetched only when its URI differs from lastBadHtml, the URI
                // whose last fetch failed. For example, a first request for stream X fetches; if
                // that fails, lastBadHtml becomes X, and the next request for X skips the fetch
                // and shows only the title and description. A success resets lastBadHtml to null,
                // so X will be fetched again.
                if (nextItem.type.isLiveStream())
                {
                    // A live stream of some kind
                    if (hasNewBadHtml(nextItem.uri))
                    {
                        // Attempt to retrieve the track metadata
                        pendingItem = nextItem;
                        // Both callbacks clear the fetch state or record the failure, then post
                        // removeDialog and the display to handler, so the dialog changes run on
                        // the main thread.
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(final TrackMetadata metadata)
                            {
                                lastBadHtml = null;
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(nextItem, metadata);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                lastBadHtml = nextItem.uri;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(nextItem, null);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{nextItem.uri});
                        return;
                    }
                    // showTrackInfo treats TrackMetadata.empty() the same as no metadata, so only
                    // the item's own title and description appear.
                    showTrackInfo(nextItem, TrackMetadata.empty());
                    return;
                }

                // Some kind of local file
                pendingItem = nextItem;
                // Local items report through DialogCallback; a null TrackInfo is routed to the
                // failure path, so both outcomes close the spinner and show a dialog.
                DialogCallback listener = new DialogCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo data)
                    {
                        if (data == null)
                        {
                            onFileMetadataFailed(null);
                            return;
                        }
                        pendingItem = null;
                        infoTask = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // The item title and the tag title are joined by two platform
                                    // line separators; for example, title Song with tag title Live
                                    // Mix gives Song, a blank line, then Live Mix. An empty tag
                                    // title leaves the item title alone.
                                    String property = System.getProperty("line.separator");
                                    String itemTitle = data.title != null ? data.title : "";
                                    if (itemTitle.length() > 0)
                                    {
                                        trackInfoTitle = nextItem.title + property + property + itemTitle;
                                    } else
                                    {
                                        trackInfoTitle = nextItem.title;
                                    }
                                    // Local files have no stream status, so that section is
                                    // emptied and therefore hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = data.artist;
                                    trackInfoAlbum = data.album;
                                    trackInfoYear = data.year;
                                    trackInfoDescription = nextItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public void onFileMetadataFailed(Throwable throwable)
                    {
                        pendingItem = null;
                        infoTask = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(nextItem, null);
                                }
                            });
                        }
                    }
                };
                // Asset URIs are relative to the playlist folder, or to Playlist.ASSET_FOLDER when
                // there is no playlist; for folder audio and URI a.mp3 the asset path is
                // audio/a.mp3, and a null or empty folder uses the URI unchanged. A missing asset
                // throws IOException, which falls back to showing the item without tags.
                if (nextItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        String path = nextItem.uri;
                        String originFolder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                        if (originFolder != null && !"".equals(originFolder))
                        {
                            path = originFolder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(nextItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other local item passes its URI straight to FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{nextItem.uri});
                return;
            }

            // No item to get the track info for
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    } // END onPrepareDialog

    /**
     * Request code 50 is the one requestWriteSettingsThenSave passes to the write-settings screen.
     * The result code is not consulted; canWriteSettings re-checks the grant directly. If writing
     * is now allowed and a save is pending, the chain moves on to the storage-permission step;
     * otherwise the pending save is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermissionThenSave(pendingRequestCode, pendingTrackIndex);
                    }
                } else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // END onActivityResult

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is written and onCreate restores 0. pendingItem is stored only while a fetch runs, and
     * onCreate uses its presence to decide restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED rebuilds it through expandPlaylist, SAVED reloads the saved file,
     * and any other status changes nothing apart from the ad refresh.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio501656_PlaylistManager.getStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any running metadata fetch and stops the blink timer before the activity goes away;
     * the service was already unbound in onStop, and dropping audioService here ends the
     * activity's hold on it.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records the list scroll position and the playlist state each time the activity leaves the
     * foreground; refreshList reads listIndex back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the save type set in requestStoragePermissionThenSave, and the
        // position comes from pendingTrackIndex. A denial or empty result array saves nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // END onRequestPermissionsResult

    /**
     * The bind, the three receivers and the UI refresh are set up here and torn down in onStop, so
     * service callbacks and broadcasts are handled only while the activity is started. Each block
     * is skipped when its resource is already active, so a repeated start does not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Audio service
        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            // The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running, and audioConnection receives the result.
            Intent intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast Receivers
        if (serviceReceiver == null)
        {
            // These action names must match what the audio service broadcasts;
            // AudioServiceReceiver compares against the same strings.
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            // Every outcome of a manager load, save or expand arrives under these actions;
            // PlaylistManagerReceiver handles the loaded, not-loaded, expanded and error cases.
            IntentFilter intentFilter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // UI
        refreshPlaybackUi();
    } // END onStart

    /**
     * Mirrors onStart in reverse. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels cache syncing, and unbinds, which leaves playback running. It
     * then unregisters the receivers and forgets titleView and seekBar, so the next lookups fetch
     * the current views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist, if needed
        if (playlistExpandable)
        {
            if (!Audio501656_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Stop the cache synchronization background task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // UNHOOK INTO SERVICE. THIS DOESN'T SHUT IT DOWN.
        if (serviceBound || bindPending)
        {
            // Unbinding also covers a bind still in flight, since bindPending alone is enough to
            // enter this block.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Stop the audio service receiver
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Stop the progress on the action bar refresh
        stopRefreshProgress();
    } // END onStop

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts at its
     * current index, or 0 when there is no playlist. Previous and next go to the service only when
     * it is playing this playlist; otherwise they just move the local selection and redraw the
     * list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        Intent i;
        if (id == R.id.play)
        {
            // Start playing the specified track
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                i.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            // PAUSE PLAYBACK
            if (audioService != null)
            {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop)
        {
            // STOP PLAYBACK
            if (audioService != null)
            {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev)
        {
            // ACTIVATE PREVIOUS TRACK
            if (isPlayingCurrentPlaylist())
            {
                i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            // ACTIVATE NEXT TRACK
            if (isPlayingCurrentPlaylist())
            {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles from OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, and a toast announces each change.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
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
    } // END onClick

    /**
     * Items that leave handled false are passed on to the base class as well: the shuffle entries
     * always, and the repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.refresh)
        {
            // The scroll position and state are saved before the manager rebuilds the playlist
            // from resources.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else
            {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else
            {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else
            {
                handled = false;
            }
        } else if (id == R.id.share)
        {
            // Share text comes from the first available source. That is the service's now-playing
            // text, skipped when it equals the no-track string, followed by a space and the item
            // URI for remote items. Failing that comes the local current item through
            // buildNowPlayingText, and failing that the app label.
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                text = buildNowPlayingText(currentItem);
            }
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppLabels.getLabel(Audio501656.this, appLabelId));
            }
            Intent i2 = new Intent(android.content.Intent.ACTION_SEND);
            i2.setType("text/plain");
            i2.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(i2);
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i2);
            }
        } else
        {
            handled = false;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    } // END onOptionsItemSelected

    /**
     * Row menus encode the list position as the item id and the action as the group id; an id of
     * -1 goes to the base class. Every break in the switch reaches the return true after it, so a
     * recognised group counts as handled even when its condition failed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            Intent i2 = null;
            switch (groupId)
            {
                // Saving as ringtone (1), notification (2) or alarm (3) runs as a chain. It goes
                // through the write-settings screen if needed, with result code 50 arriving in
                // onActivityResult, then the storage permission and onRequestPermissionsResult,
                // and finally saveMediaAs.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSave(1, position);
                        } else
                        {
                            requestWriteSettingsThenSave(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSave(2, position);
                        } else
                        {
                            requestWriteSettingsThenSave(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSave(3, position);
                        } else
                        {
                            requestWriteSettingsThenSave(3, position);
                        }
                        return true;
                    }
                    break;
                // Shares one row's text through the system share sheet; a missing item or playlist
                // shows a toast instead.
                case 4:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null)
                            {
                                String text = buildNowPlayingText(itemToShare);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(Audio501656.this, appLabelId));
                                }
                                Intent i3 = new Intent(android.content.Intent.ACTION_SEND);
                                i3.setType("text/plain");
                                i3.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                i2 = i3;
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i2 != null)
                        {
                            startActivity(i2);
                            return true;
                        }
                    }
                    break;
                // Downloads a non-live, downloadable track and plays it once done. The play intent
                // carries the track index, playlist id, manager prefix, title and a PendingIntent
                // that loads the saved playlist file, all wrapped in a PendingIntent handed to the
                // cache side.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                int newId = IdGenerator.next();
                                PendingIntent playIntent;
                                String title = audioItem.title;
                                Intent playPendingIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
                                playPendingIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
                                playPendingIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    playPendingIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlist.id);
                                }
                                playPendingIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501656_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playPendingIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio501656_PlaylistManager.createLoadIntent(this, "Audio501656_playlist.json");
                                // Each PendingIntent gets a fresh IdGenerator request code,
                                // because intents that differ only in their extras would otherwise
                                // match an existing PendingIntent and reuse its extras.
                                playPendingIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                playIntent = PendingIntent.getService(this, newId, playPendingIntent, 0);
                                if (playIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY set to
                                    // true.
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    } else
                                    {
                                        Intent ci = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        ci.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                        ci.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                        ci.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(ci);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Downloads without auto-play, limited to downloadable non-live items, with the
                // same direct-or-intent split as above.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri);
                                } else
                                {
                                    Intent ci = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    ci.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                    ci.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                                    startService(ci);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; this group has no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 15 and 14 both play the chosen row.
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) act only when the row is the service's current track in
                // this same playlist; auto-resume is turned off before the action is sent.
                case 16:
                    // PAUSE
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent i3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i3);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // STOP
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent i3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i3);
                            return true;
                        }
                    }
                    break;
                // Resets saved playback progress. For the current track the service also seeks to
                // 0; for any other row only the cache's stored progress is cleared, which needs a
                // bound cache service.
                case 18:
                    // RESET THE PLAYBACK POSITION
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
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
                // Deletes the cached copy, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19:
                    // DELETE THE CACHED COPY
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else
                            {
                                Intent ci = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                ci.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                startService(ci);
                            }
                            return true;
                        }
                    }
                    break;
                // Stores the row as pendingItem and shows the progress dialog, whose
                // onPrepareDialog starts the metadata fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else
        {
            return super.onContextItemSelected(item);
        }

    }  // END onContextItemSelected

    /**
     * Builds the per-row menu: the row position becomes each entry's item id, and the group id
     * selects the action handled in onContextItemSelected. Invalid positions get no entries, and
     * the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the content ad view
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //////////////////
    // PRIVATE MEMBERS
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this screen shares it.
     */
    private static AndromoActivity.ParentChecker toolbarHelper = new AndromoActivity.ParentChecker(); // Helper for the toolbar icon logic

    /**
     * Asks the manager service to load the saved playlist JSON; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.action.LOAD", null, this, Audio501656_PlaylistManager.class);
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501656_playlist.json");
        i.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private boolean hasNewBadHtml(String html)
    {
        // True when the given string is non-null and differs from lastBadHtml; callers pass an
        // item URI, so a stream whose last fetch failed yields false.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Checks whether the cached file with the given name exists
     */
    private boolean isCachedFilePresent(String fileName)
    {
        // Needs a bound cache service and a non-empty name; the name is resolved through the
        // cache's path and then checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The playlist travels through the static setCurrentPlaylist, which is set before the service
     * starts, while the intent names only the file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.action.SAVE", null, this, Audio501656_PlaylistManager.class);
        serviceIntent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501656_playlist.json");
        Audio501656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Clears the fetch state, then posts the dialog update. For real metadata the title gains the
     * stream's song title, and the status section lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. For null or the shared empty instance,
     * only the item title and description are shown. Artist, album and year are emptied so their
     * rows hide.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String text = "";
                    String property = System.getProperty("line.separator");
                    // Comparing by identity with TrackMetadata.empty() treats that shared
                    // placeholder like null.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + property + property + metadata.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        // An online value of zero is shown as offline, any other value as online.
                        String status = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        text = status + property + listeners + property + peakListeners + property + maxListeners + property + bitrate;
                    } else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text from the item's tags. For title Song, artist A, no album and year 1999 the
     * result is Song (A, 1999), plus a space and the URI for a remote item. With no title only the
     * URI is used. In every case the text is wrapped in the listening_to string, even when it is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String temp = item.title;
            if (temp != null && temp.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    temp = temp + " (";
                    if (hasArtist)
                    {
                        temp = temp + artist;
                        if (hasAlbum)
                        {
                            temp = temp + ", ";
                            temp = temp + album;
                            if (hasYear)
                            {
                                temp = temp + ", ";
                                temp = temp + year;
                            }
                        } else if (hasYear)
                        {
                            temp = temp + ", ";
                            temp = temp + year;
                        }
                    } else
                    {
                        if (hasAlbum)
                        {
                            temp = temp + album;
                            if (hasYear)
                            {
                                temp = temp + ", ";
                                temp = temp + year;
                            }
                        } else
                        {
                            if (hasYear)
                            {
                                temp = temp + year;
                            }
                        }
                    }
                    temp = temp + ")";
                }
                if (item.isRemote())
                {
                    if (temp.length() > 0)
                    {
                        temp = temp + " ";
                    }
                    temp = temp + item.uri;
                }
                text = temp;
            } else
            {
                temp = item.uri;
                if (temp != null && temp.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Gets the event name to use for analytics tracking
     *
     * @return The event name
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A textColor of -1 means the normal color is derived from the toolbar theme's primary color;
     * if that theme attribute is missing, normalColor keeps its previous value. activeColor is the
     * theme's inactive shade of normalColor, or normalColor itself when there is no theme.
     */
    private void applyTheme(int textColor)
    {
        if (textColor == -1)
        {
            // Calculate the text color to use from the toolbar theme
            int fallbackThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (fallbackThemeId != 0)
            {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, fallbackThemeId));
            }
        } else
        {
            normalColor = textColor;
        }

        activeColor = normalColor;
        int fallbackThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (fallbackThemeId != 0)
        {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, fallbackThemeId), normalColor);
        }
        ImageView b = findViewById(R.id.play);
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.pause);
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(normalColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(normalColor);
        }

        b = findViewById(R.id.prev);
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.next);
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null)
        {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(normalColor);
        }
    } // END applyTheme

    /**
     * statusText is updated even when the view is missing, so the text is still saved; the view is
     * looked up lazily because onStop clears it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The time views start null and are looked up on first use, then kept.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void requestStoragePermissionThenSave(final int type, final int position)
    {
        // pendingRequestCode holds the save type (1 ringtone, 2 notification, 3 alarm), which
        // doubles as the permission request code, and pendingTrackIndex holds the list position.
        // Both go back to -1 once the request ends in any way.
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is required, a confirm dialog comes first: OK issues the request
            // using pendingRequestCode, and cancel or dismiss drops the save. Without a rationale
            // the request goes out directly with type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio501656.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else
        {
            // The permission is already held, so the save happens at once and the pending state
            // ends.
            switch (type)
            {
                case 1:
                    saveMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } // END requestStoragePermissionThenSave

    /**
     * Rebuilds the playlist from resources through the manager. An empty builder with the same
     * path, modes and owner is published with setCurrentPlaylist, and the intent carries the
     * resource array ids, the file name and a request to save afterward. The spinner started here
     * stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent task = new Intent("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501656_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501656/playlist_939981_647135_501656";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501656_PlaylistManager.setCurrentPlaylist(builder.build());
        task.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501656_track_files);
        task.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501656_track_titles);
        task.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501656_track_descriptions);
        task.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501656_track_types);
        task.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501656_playlist.json");
        task.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(task);
        updateRefreshProgress();
    } // END expandPlaylist

    private int rotation = -1;

    /**
     * Binds the playlist to the adapter, restores the saved scroll position, then handles
     * auto-play. Auto-play runs only when both the playlist and the service are present; otherwise
     * the request stays pending for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Set up the adapter for the list
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as its click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501656));
        } else
        {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null)
            {
                // Resets the adapter
                a.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The index read here is the one savePlaybackState writes; it is 0 when nothing was saved.
        if (prefs != null)
        {
            // Restore the scroll position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            Playlist servicePlaylist;
            // A requested track starts only when the service is stopped, or paused on a different
            // playlist; a service paused on this same playlist keeps its place. The request is
            // cleared either way.
            if (autoPlayTrack >= 0)
            {
                servicePlaylist = audioService.getPlaylist();
                boolean similar = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !similar))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (autoPlayPending)
                {
                    servicePlaylist = audioService.getPlaylist();
                    boolean similar = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !similar))
                    {
                        playTrack(0);
                    }
                } else
                {
                    // With no auto-play request, the method returns before clearing anything.
                    return;
                }
            }
            autoPlayPending = false;
        }
    } // END refreshList

    /**
     * Hands the given playlist to the audio service, keeping the current track selected where possible
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service's playlist differs from the activity's and is not the same list
                // as newPlaylist, the service is left untouched. Otherwise the current index
                // carries over: the service's own index is kept if it still points at the playing
                // item; if not, that item is searched in newPlaylist first by item and then by
                // URI, and a match at 5, for example, selects index 5. When the two playlists are
                // equal, only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state before it replaces the
                // playlist in the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect this refreshes the controls, resumes blinking if this playlist is paused,
     * reconciles the playlists, then runs any auto-play request. Reconciling adopts the service's
     * instance when it is non-empty and the same list, so both fields refer to one object. An
     * empty or missing service playlist receives the local one, and a different non-empty one is
     * left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder must be a ServiceBinder, or this cast fails.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            // Sync up the playlist
            if (playlist != null && audioService != null)
            {
                boolean similar = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    similar = playlist.isSameAs(servicePlaylist);
                    if (similar)
                    {
                        // Just copy the service playlist and make sure it clears the dirty flag
                        playlist = servicePlaylist;
                        // Both sides now hold the same playlist object, so later index changes on
                        // either side are seen by the other.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Maybe we need to update the UI a bit
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // See if we need to autoplay something
                if (autoPlayTrack >= 0)
                {
                    similar = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !similar))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    // autoPlayPending plays track 0 without the stopped-or-paused check that
                    // autoPlayTrack goes through.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service selects audio_cache.dat and is given Audio501656_cache.dat
     * through loadIfNotFound; cacheService itself stays set after a disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadIfNotFound("Audio501656_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    //END SERVICE SUPPORT
    //////////////////////
    //

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, while the scroll position
        // and player state go to the activity's own getPreferences file.
        return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf throws if the stored text is not a
     * ShuffleMode name. The playlist, service and SEQUENTIAL fallbacks are reached only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, then to the service's
     * playlist, which is shuffled only when its order differs from the local one. Switching to
     * SEQUENTIAL only sets the mode. The choice is committed synchronously to preferences before
     * any toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Get the service playlist
        Playlist temp = null;
        if (audioService != null)
        {
            temp = audioService.getPlaylist();
        }
        if (temp != null)
        {
            temp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !temp.hasSameOrder(playlist))
                {
                    temp.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Show status
            showToast(toastMessage);
        }
    } // END setShuffleMode

    /**
     * SHUFFLE keeps the current drawable and uses normalColor; SEQUENTIAL and any other mode set
     * the shuffle icon and use activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service receives the mode through its own setRepeatMode rather than through its
     * playlist, and the local playlist field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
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

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Show status
            showToast(toastMessage);
        }
    } // END setRepeatMode

    /**
     * OFF and any unknown mode show the repeat icon in activeColor; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the repeat icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView ii = (ImageView) findViewById(R.id.indicator_repeat);
        if (ii != null)
        {
            switch (mode)
            {
                case OFF:
                default:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ii.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ii.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ii.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ii.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back presses
     * and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Show status
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. If the menu has not been built
     * yet, refreshInProgress stays true so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshProgress()
    {
        refreshInProgress = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
    }

    /**
     * Collapses the refresh action view if present, and always clears the pending flag so a later
     * menu build does not restart it.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * True when the service is bound and playing a list that isSameAs the local one; this gates
     * the service actions and filters incoming broadcasts.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no per-app write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending save, then asks the user to open the system write-settings screen for
     * this package; the screen's result returns to onActivityResult under request code 50.
     * Negative, cancel or dismiss drop the save.
     */
    private void requestWriteSettingsThenSave(int type, int position)
    {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager is treated as having telephony; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony when the type is ringtone. Each failure shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and it reports back
     * under the actions SetRingtoneReceiver listens for.
     */
    private void saveMediaAs(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else
        {
            if (playlist != null)
            {
                AudioItem itemToShare = null;
                if (playlist.isValidIndex(position))
                {
                    itemToShare = playlist.getItem(position);
                }
                if (itemToShare != null)
                {
                    boolean isLiveStream = itemToShare.type.isLiveStream();
                    if (isLiveStream)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        if (!hasTelephony())
                        {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", itemToShare);
                        i.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types map to labels; anything else throws
     * IllegalArgumentException.
     */
    private String getMediaTypeLabel(int mediaType)
    {
        int resId = 0;
        switch (mediaType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        return getString(resId);
    }

    /**
     * Acts only when currentTimeView has been looked up, and forces that view visible because the
     * timer may have stopped on a hidden tick.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service is playing this playlist, the
     * seek bar is enabled with its max set to the duration, the title is filled only if none is
     * showing, times of -1 are shown as 0:00, and progressRunnable is scheduled while playing.
     * Otherwise everything resets to the no-track state and the list redraws.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title overwrites the bar only when no title was set or the bar
                    // shows the no-track text, so a message set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition == -1)
                    {
                        timeString = "0:00";
                        seekBar.setProgress(0);
                    } else
                    {
                        timeString = TimeFormat.format(seekPosition);
                        seekBar.setProgress(seekPosition);
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        timeString = TimeFormat.format(duration);
                    } else
                    {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // Update the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag whenever a service is held. Each refresh
                        // installs a new listener in place of the old one.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // END refreshPlaybackUi

    /**
     * The pause button shows only while playing and while the service plays this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            // Show the pause button
            if (playButton == null)
            {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else
        {
            // Show the play button
            if (playButton == null)
            {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index, to the activity's own preferences.
     */
    private void savePlaybackState()
    {
        // Save the list index so we can go back to where the album scrolled to
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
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
    } // END savePlaybackState

    /**
     * Selects the row locally, then gets the item through the adapter and returns if there is
     * none. With a service, it hands over the playlist, sends the play action with the index, and
     * either binds with that same intent or refreshes the controls. titleView is cleared so the
     * next title update looks the view up again.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (a != null)
        {
            selectedItem = a.getItem(trackIndex);
        }
        if (selectedItem == null)
        {
            return;
        }

        // START THE AUDIO SERVICE
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent i2 = new Intent(audioService.getPlayAction(), null, Audio501656.this, audioService.getClass());
            i2.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
            startService(i2);

            titleView = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(i2, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlaybackUi();
            }
        }
    } // END playTrack

    //////////////////
    // BROADCAST RECEIVERS

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are dropped unless the service is playing this screen's playlist.
         * POSITION_CHANGED moves the seek bar, STATE_CHANGED updates the buttons, blink and title
         * for the new state and redraws the list, NOW_PLAYING_TEXT_CHANGED sets the title with
         * no_track for empty text, and ERROR shows the message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't respond to any broadcasts that are meant for anything other than what is in our current playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action))
            {
                String fromState = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                int playerType = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(fromState);
                switch (newState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00
                        // before any audio starts.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;
                    case Paused:
                    {
                        // Paused starts the blink timer; Playing, Preparing and Stopped all stop
                        // it.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newStatusText = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                if (newStatusText != null && newStatusText.length() != 0)
                {
                    // Keep the cleared title when playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        newStatusText = "";
                    }
                } else
                {
                    newStatusText = getString(R.string.no_track);
                }
                setTrackTitle(newStatusText);
            } else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        } // END onReceive
    } // END class AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    } // END class AudioCacheServiceReceiver

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether any entry
     * changed. owner is dereferenced in doInBackground, so it must be set before execute. The
     * loops check isCancelled on each item, and onPostExecute redraws the list only when the task
     * was not cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio501656 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.cacheService != null)
            {
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean mobile = NetworkUtils.isMobileConnected();
                // With a service, an item counts as now playing only when this playlist is the
                // service's; otherwise it is compared with AudioItem.empty().
                if (owner.audioService != null)
                {
                    boolean inCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = inCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                            if (owner.cacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // Pin rules: a pinned entry stays pinned only on Wi-Fi with its
                                // file present; a downloaded, unpinned entry is pinned under the
                                // same condition and otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    // Pin was requested. See if the file still exists.
                                    if (!(wifi && owner.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifi && owner.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // Pin it
                                        owner.cacheService.setPinned(uri, true);
                                    } else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Check the status
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry starts downloading when mobile data is connected
                                // and the item is downloadable and not live; a PLAYING or
                                // STREAMING entry that is not the current item is marked STOPPED.
                                if (mobile && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Start downloading it
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!inCurrentPlaylist || !isNowPlayingItem))
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the playing or streaming states for the item
                            if (inCurrentPlaylist && isNowPlayingItem)
                            {
                                // The current item's entry mirrors the service: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused; a stopped
                                // service leaves the entry unchanged.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } // END for loop
                } else
                {
                    // Without a service only the pin rules apply; continue skips entries that need
                    // no change, so changed is not set for them.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.cacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (wifi && owner.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    owner.cacheService.setPinned(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifi && owner.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        owner.cacheService.setPinned(uri, true);
                                    } else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    } // END for loop
                }
            } else if (owner.playlist != null)
            {
                // No cache service.
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                if (changed.booleanValue())
                {
                    // Update the UI
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    } // END class CacheSyncTask

    /**
     * Receives both SetRingtoneService result actions and takes no action on either.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        /**
         * Applies manager results. A loaded or expanded playlist replaces the local one, takes the
         * stored modes, is synced into the service and drawn. playlistSync is computed before the
         * swap, from whether the service had no playlist or had the old local one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist expandedPlaylist;
            boolean playlistSync;
            // After a load, the playlist is also written back through savePlaylist, then the
            // controls are refreshed and blinking resumes if this playlist is paused.
            if ("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                playlistSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                expandedPlaylist = Audio501656_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playlistSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Reload it and replace everything
                playlistSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                expandedPlaylist = Audio501656_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the loaded branch, this one does not call savePlaylist, since
                    // expandPlaylist already asked the manager to save; the spinner stops whether
                    // or not a playlist came back.
                    if (playlistSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.r.n.b.musik.hip.hop.Audio501656.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must hold a PlaylistStatus name, or valueOf throws; only ERROR_EXPANDING
                // needs handling, to stop the spinner.
                String statusCode = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            // There was an error expanding the playlist
                            stopRefreshProgress();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        } // END onReceive
    } // END class PlaylistManagerReceiver

    /**
     * Updates the seek bar and time once per second, and reschedules itself only while the service
     * is playing, so it stops after a pause or stop. A position of -1 is written to the bar
     * unchanged while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

}
