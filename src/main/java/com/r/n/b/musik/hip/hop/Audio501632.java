/*
 * Shows a playlist of audio tracks with a transport bar, and drives playback through an
 * AudioService that it binds in onStart and unbinds in onStop. The playlist is either built at
 * once from resource arrays or, when expandable, requested from a playlist manager service, which
 * loads, expands and saves a JSON file and answers through local broadcasts handled by
 * PlaylistManagerReceiver. Broadcasts from the audio service reach AudioServiceReceiver, which
 * updates the seek bar, time labels, title and play/pause buttons. Long-pressing a track offers
 * info dialogs backed by background metadata tasks, ringtone setting through permission round
 * trips, sharing, and cache downloads. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local playlist and the service's playlist.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so user actions arrive in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected. Two managed dialogs are used through
 * showDialog: id 3 is an indeterminate progress dialog shown while track metadata is fetched, and
 * id 2 is the track info dialog filled from the trackInfo fields. Most actions tolerate
 * audioService and playlist being null, because the service binds asynchronously and an expandable
 * playlist arrives later by broadcast.
 */
public class Audio501632 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Taken from the binder's weak reference in onServiceConnected, so it can be null even after
     * binding; onStop unbinds without clearing it and onDestroy sets it to null.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle; saved as StatusText and compared with the no_track string
     * to decide whether a refresh or a stop may overwrite the title.
     */
    private String statusText;
    /**
     * Cached title view; playTrackAt and onStop set it to null, which makes the next
     * refreshPlaybackUi fetch the service's now-playing text again.
     */
    private TextView titleView;
    private Audio501632.AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; it is set back
     * to -1 the first time both a service and a playlist are present to act on it.
     */
    private int pendingAutoPlayTrack;
    private Audio501632.SetRingtoneReceiver setRingtoneReceiver;
    private Audio501632.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and are checked again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Tint for shuffle and repeat indicators when their mode is off; derived from the toolbar
     * theme in applyToolbarColors.
     */
    private int inactiveTint;
    /**
     * Tint for the playback buttons, title, time labels and indicators whose mode is on.
     */
    private int activeTint;
    /**
     * Background colour given to the controls bar in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Flipped on every blinker tick; its value at the tick decides whether the current-time label
     * is shown or made invisible.
     */
    private boolean titleVisible;
    /**
     * Shared by all instances; created once in the static initializer and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private boolean showShareMenu;
    /**
     * When true, the first track is played once both the service and the playlist exist; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources must be expanded by the playlist manager service rather than
     * built directly; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private Audio501632.CacheSyncTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationRetained;
    private static boolean sRetainState;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the options menu existed; onCreateOptionsMenu
     * starts the spinner, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Resolved in onCreate through AppLabels while it is still -1; used to build the fallback
     * share text.
     */
    int appLabelId;
    /**
     * True while dialog 2 is open and cleared by its OK button or by cancelling; together with the
     * trackInfo strings and scroll offset below it is saved, so the dialog content survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched for dialog 3; non-null only while a fetch is pending,
     * and saved as GettingTrackInfo so a restored progress dialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * set to null once the task reports.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request failed; written from the StreamInfoTask error
     * callback and read by isHtmlChanged, and volatile so that write is visible to other threads.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingRequest;
    private boolean cacheServiceBound;
    /**
     * Cache service taken from its binder; while it is null, cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Permission round-trip state: the chosen context-menu type (1 ringtone, 2 notification, 3
     * alarm) and the track index, kept while a permission dialog or the settings screen is open;
     * -1 means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast object reused by showToast for every message instead of creating a new one each
     * time.
     */
    private Toast toast;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the metadata callbacks route dialog changes through it.
     */
    private final Handler handler;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The title string also serves as the analytics action name in the click handlers.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio501632_activity_title);
    }

    /**
     * Builds share text for one item: the title, then in parentheses whichever of artist, album
     * and year are non-empty, comma separated, then a space and the uri for remote items. For
     * example title Song, artist A, no album, year 1999 gives Song (A, 1999). An item without a
     * title gives just its uri, and a null item an empty string. The result always goes through
     * the listening_to format, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three fields is present, so
                // a bare title stays without brackets.
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }

                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only remote items carry their uri into the text; local and asset paths are left
                // out.
                if(item.isRemote()) {
                    String url = item.uri;
                    if(title.length() > 0) {
                        text = title + " " + url;
                    } else {
                        text = title + url;
                    }
                } else {
                    text = title;
                }
            } else {
                // An untitled item falls back to its uri alone, or to an empty string when the uri
                // is empty as well.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a sound once write-settings access is settled: it needs external
     * storage write permission. The type and track are stored first, so onRequestPermissionsResult
     * and the dialog callbacks can resume or clear them. The menu type doubles as the permission
     * request code, and type 3 (alarm) becomes sound type 4 here and in the permission callback,
     * because setTrackAsSound and getRingtoneTypeName expect 1, 2 or 4.
     */
    private void setRingtoneWithStorageCheck(int ringtone_type, int track_index) {
        this.pendingRequestCode = ringtone_type;
        this.pendingTrackIndex = track_index;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // A non-zero result means the permission is not granted, since PERMISSION_GRANTED is 0.
        if(result != 0) {
            // When the platform asks for a rationale, an explanation dialog comes first; only its
            // positive button (-1) sends the system request, while the negative button (-2), any
            // other value or cancelling clears the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case -2:
                        default:
                            Audio501632.this.pendingRequestCode = -1;
                            Audio501632.this.pendingTrackIndex = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Audio501632.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio501632.this.pendingRequestCode);
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio501632.this.pendingRequestCode = -1;
                        Audio501632.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system request goes out directly; the answer arrives in
                // onRequestPermissionsResult with ringtone_type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtone_type);
            }

        } else {
            // Permission already held: the menu type maps to a sound type (1 to 1, 2 to 2, 3 to 4)
            // and the work is done at once, so the pending pair is cleared right after.
            switch(ringtone_type) {
            case 1:
                this.setTrackAsSound(track_index, 1);
                break;
            case 2:
                this.setTrackAsSound(track_index, 2);
                break;
            case 3:
                this.setTrackAsSound(track_index, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * along; PlaylistManagerReceiver handles the broadcasts that report the outcome.
     */
    private void loadPlaylist(long max_age_millisecs) {
        Intent start_load = new Intent("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.action.LOAD", null, this, Audio501632_PlaylistManager.class);
        start_load.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501632_playlist.json");
        start_load.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        this.startService(start_load);
    }

    /**
     * True when html is non-null and differs from the last failed stream uri. onPrepareDialog uses
     * it to skip a network query for a stream that just failed and open the dialog with empty
     * metadata instead. Example: after a failure on uri s, a second request for s returns false,
     * while a request for any other uri returns true.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Final step of a metadata fetch. The task and pending item are cleared first so the fetch
     * counts as finished, then the dialog work is posted to the handler: the progress dialog 3 is
     * removed and dialog 2 is shown, and onPrepareDialog fills its views from the fields set here.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio501632.this.removeDialog(3);
                    String shoutcast_info;
                    // Metadata counts only when it is an object other than the shared empty
                    // instance, compared by identity. Then the title becomes the item title, a
                    // blank line and the stream's song title, and the statistics block is status,
                    // listener and bitrate lines joined by the platform line separator.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            Audio501632.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            Audio501632.this.trackInfoTitle = item.title;
                        }

                        // A non-zero online flag picks the online status string; zero picks
                        // offline.
                        String status = Audio501632.this.getString(metadata.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        String current_listeners = Audio501632.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
                        String peak_listeners = Audio501632.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
                        String max_listeners = Audio501632.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)});
                        String bit_rate = Audio501632.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                        shoutcast_info = status + newline + current_listeners + newline + peak_listeners + newline + max_listeners + newline + bit_rate;
                    } else {
                        Audio501632.this.trackInfoTitle = item.title;
                        shoutcast_info = "";
                    }

                    Audio501632.this.trackInfoShoutcast = shoutcast_info;
                    // Artist, album and year are blanked here, so dialog 2 hides those sections
                    // and can show only the title, the stream statistics and the item's
                    // description.
                    Audio501632.this.trackInfoArtist = "";
                    Audio501632.this.trackInfoAlbum = "";
                    Audio501632.this.trackInfoYear = "";
                    Audio501632.this.trackInfoDescription = item.description;
                    Audio501632.this.trackInfoScrollY = 0;
                    Audio501632.this.showingTrackInfo = true;
                    Audio501632.this.showDialog(2);
                    Audio501632.this.isHtmlChanged(item.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL resets the shuffle drawable with the inactive tint, SHUFFLE keeps the current
     * drawable with the active tint, and any other constant resets the drawable, applies the
     * inactive tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            int color;
            switch(mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveTint;
                break;
            case SHUFFLE:
                color = this.activeTint;
                break;
            default:
                shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, then persists it.
     * Turning shuffle on reshuffles the local list; the service list is reshuffled only when there
     * is no local list or the two orders differ after that, so when both fields refer to one
     * object it is shuffled once. The mode is saved under PLAYLIST_MODE with commit, which writes
     * synchronously, and a toast appears only for a non-empty message, which is why menu callers
     * pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist service_playlist = null;
        if(this.audioService != null) {
            service_playlist = this.audioService.getPlaylist();
        }

        if(service_playlist != null) {
            service_playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !service_playlist.hasSameOrder(this.playlist))) {
                service_playlist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint, ONE_TRACK switches to the
     * repeat-one drawable, ALL_TRACKS keeps the plain drawable, and both active modes end with the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            int color;
            switch(mode) {
            case OFF:
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveTint;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeTint;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = this.activeTint;
                break;
            default:
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the repeat mode to the service first, then to the local playlist, the indicator and
     * the REPEAT_MODE preference; getRepeatMode reads that preference back, so the stored value is
     * what later menus and icons show.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which value (-1 positive, -2
     * negative); the back key or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * From API 23 writing system settings needs the user's grant, which Settings.System.canWrite
     * reports; below API 23 there is no runtime check, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * The device counts as having telephony unless a TelephonyManager exists and reports phone
     * type 0 (PHONE_TYPE_NONE); a missing manager counts as telephony present. The ringtone entry
     * and action are refused without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * First step when system settings cannot be written yet: explains, then opens the system
     * screen for this package with request code 50. onActivityResult checks the grant again and
     * continues into setRingtoneWithStorageCheck with the stored type and track; declining or
     * cancelling clears them.
     */
    private void requestSettingsPermission(int ringtone_type, int track_index) {
        this.pendingRequestCode = ringtone_type;
        this.pendingTrackIndex = track_index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                default:
                    Audio501632.this.pendingRequestCode = -1;
                    Audio501632.this.pendingTrackIndex = -1;
                    break;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.r.n.b.musik.hip.hop"));
                    Audio501632.this.startActivityForResult(intent, 50);
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio501632.this.pendingRequestCode = -1;
                Audio501632.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request 50 is the write-settings screen. Its resultCode is not used; the grant is read again
     * with canWriteSystemSettings instead. All request codes still reach the superclass at the
     * end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSystemSettings()) {
                // Both stored values must still be set, since the dialog callbacks or an earlier
                // permission result may have cleared them.
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithStorageCheck(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null or empty text; the toast is created once with empty text and short duration (0)
     * and then gets new text for each message.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Computes the two tints and paints the controls. A themeColor of -1 means take the active
     * tint from the primary colour of the toolbar theme attribute; any other value is used as is.
     * The inactive tint starts equal to the active one and is replaced by the theme's inactive
     * colour for that tint when the theme exists. The indicators get the inactive tint here;
     * updateShuffleIcon and updateRepeatIcon adjust them to the real modes later.
     */
    private void applyToolbarColors(int themeColor) {
        int theme;
        if(themeColor == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            this.activeTint = themeColor;
        }

        this.inactiveTint = this.activeTint;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), this.activeTint);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(this.activeTint);
        }

        TextView current_time = (TextView)this.findViewById(R.id.time_current);
        if(current_time != null) {
            current_time.setTextColor(this.activeTint);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView total_time = (TextView)this.findViewById(R.id.time_total);
        if(total_time != null) {
            total_time.setTextColor(this.activeTint);
        }

    }

    /**
     * Maps a sound type, not a menu type, to its display name: 1 ringtone, 2 notification, 4
     * alarm. 3 and every other value throw IllegalArgumentException, so callers must turn menu
     * type 3 into 4 first.
     */
    private String getRingtoneTypeName(int ringtone_type) {
        int res_id;
        switch(ringtone_type) {
        case 1:
            res_id = R.string.ringtone;
            break;
        case 2:
            res_id = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtone_type);
        case 4:
            res_id = R.string.alarm_sound;
        }
        return this.getString(res_id);
    }

    /**
     * Last step of setting a ringtone, notification or alarm sound; ringtone_type is the sound
     * type 1, 2 or 4. It requires mounted external storage, a playlist, a valid index, a track
     * that is not a live stream, and for ringtones a device with telephony; each failure shows a
     * long toast (duration 1) and stops. On success the item, the playlist folder and the type go
     * to SetRingtoneService.
     */
    private void setTrackAsSound(int track_index, int ringtone_type) {
        String state = Environment.getExternalStorageState();
        String message;
        // mounted is the value of Environment.MEDIA_MOUNTED; any other storage state is refused.
        if(!"mounted".equals(state)) {
            message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtone_type)});
            Toast.makeText(this, message, 1).show();
        } else {
            AudioItem track_item;
            if(this.playlist != null) {
                track_item = null;
                if(this.playlist.isValidIndex(track_index)) {
                    track_item = this.playlist.getItem(track_index);
                }

                if(track_item != null) {
                    if(track_item.type.isLiveStream()) {
                        message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtone_type)});
                        Toast.makeText(this, message, 1).show();
                        return;
                    }

                    if(!this.hasTelephony() && ringtone_type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", track_item);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }

    }

    /**
     * Runs each time showDialog shows a managed dialog. For id 3, the progress dialog, it starts
     * the metadata fetch for pendingTrackItem; for id 2 it copies the trackInfo fields into the
     * inflated info view. Each fetch callback either calls showTrackInfo or clears trackInfoTask
     * and pendingTrackItem and removes dialog 3 through the handler.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId != 2) {
            if(dialogId == 3) {
                final AudioItem item_for_info = this.pendingTrackItem;
                if(item_for_info != null) {
                    // Live streams are queried over the network by StreamInfoTask, unless the same
                    // uri failed last time, in which case the dialog opens at once with empty
                    // metadata.
                    if(item_for_info.type.isLiveStream()) {
                        if(this.isHtmlChanged(item_for_info.uri)) {
                            this.pendingTrackItem = item_for_info;
                            StreamInfoTask.ResultListener stream_callback = new StreamInfoTask.ResultListener() {
                                public final void onCancelled() {
                                    Audio501632.this.trackInfoTask = null;
                                    Audio501632.this.pendingTrackItem = null;
                                    if(Audio501632.this.handler != null) {
                                        Audio501632.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Audio501632.this.removeDialog(3);
                                            }
                                        });
                                    }

                                }

                                public final void onError(String html, int code) {
                                    // Remembers the failing uri, so isHtmlChanged suppresses a
                                    // repeat query for it.
                                    Audio501632.this.lastBadHtml = item_for_info.uri;
                                    Audio501632.this.trackInfoTask = null;
                                    Audio501632.this.pendingTrackItem = null;
                                    if(Audio501632.this.handler != null) {
                                        Audio501632.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Audio501632.this.removeDialog(3);
                                            }
                                        });
                                    }

                                }

                                public final void onProgress(int status) {
                                }

                                public final void onResult(TrackMetadata metadata) {
                                    Audio501632.this.showTrackInfo(item_for_info, metadata);
                                }
                            };
                            StreamInfoTask stream_task = new StreamInfoTask(stream_callback);
                            this.trackInfoTask = stream_task;
                            stream_task.execute(new String[]{item_for_info.uri});
                        } else {
                            this.showTrackInfo(item_for_info, TrackMetadata.empty());
                        }
                    } else {
                        // Files and assets are read locally; onTrackInfo opens the dialog with
                        // empty metadata, so the title and description come from the item itself.
                        this.pendingTrackItem = item_for_info;
                        DialogCallback file_callback = new DialogCallback() {
                            public final void onCancelled() {
                                Audio501632.this.trackInfoTask = null;
                                Audio501632.this.pendingTrackItem = null;
                                if(Audio501632.this.handler != null) {
                                    Audio501632.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio501632.this.removeDialog(3);
                                        }
                                    });
                                }

                            }

                            public final void onError(boolean can_retry) {
                                Audio501632.this.trackInfoTask = null;
                                Audio501632.this.pendingTrackItem = null;
                                if(Audio501632.this.handler != null) {
                                    Audio501632.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio501632.this.removeDialog(3);
                                        }
                                    });
                                }

                            }

                            public final void onProgress(int status) {
                            }

                            public final void onTrackInfo(TrackInfo info) {
                                Audio501632.this.showTrackInfo(item_for_info, TrackMetadata.empty());
                            }
                        };
                        // Assets are opened through the AssetManager as a file descriptor for
                        // AssetMetadataTask; other local items pass their uri string to
                        // FileInfoTask.
                        if(item_for_info.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(file_callback);
                            this.trackInfoTask = task;

                            try {
                                String asset_path = item_for_info.uri;
                                // The asset path is the playlist folder, or Playlist.ASSET_FOLDER
                                // without a playlist, joined to the uri: folder audio and uri
                                // a.mp3 give audio/a.mp3, while a null or empty folder leaves
                                // a.mp3.
                                String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                                if(folder != null && !"".equals(folder)) {
                                    asset_path = folder + "/" + asset_path;
                                }

                                AssetFileDescriptor file = this.getAssets().openFd(asset_path);
                                AssetFileDescriptor[] files = new AssetFileDescriptor[]{file};
                                task.execute(files);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio501632.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask file_task = new FileInfoTask(file_callback);
                            this.trackInfoTask = file_task;
                            String[] fileTaskParam = new String[]{item_for_info.uri};
                            file_task.execute(fileTaskParam);
                        }
                    }
                } else if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio501632.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
                String titleText = this.trackInfoTitle;
                if(titleText == null || titleText.length() <= 0) {
                    titleText = this.getString(R.string.track_has_no_title);
                }

                title.setText(titleText);
            }

            View artist_heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artist_line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artist_heading != null) {
                    artist_heading.setVisibility(0);
                }

                if(artist_line != null) {
                    artist_line.setVisibility(0);
                }

                if(artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(0);
                }
            } else {
                if(artist_heading != null) {
                    artist_heading.setVisibility(8);
                }

                if(artist_line != null) {
                    artist_line.setVisibility(8);
                }

                if(artist != null) {
                    artist.setVisibility(8);
                }
            }

            View album_heading = this.trackInfoView.findViewById(R.id.album_heading);
            View album_line = this.trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(album_heading != null) {
                    album_heading.setVisibility(0);
                }

                if(album_line != null) {
                    album_line.setVisibility(0);
                }

                if(album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(0);
                }
            } else {
                if(album_heading != null) {
                    album_heading.setVisibility(8);
                }

                if(album_line != null) {
                    album_line.setVisibility(8);
                }

                if(album != null) {
                    album.setVisibility(8);
                }
            }

            View year_heading = this.trackInfoView.findViewById(R.id.year_heading);
            View year_line = this.trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(year_heading != null) {
                    year_heading.setVisibility(0);
                }

                if(year_line != null) {
                    year_line.setVisibility(0);
                }

                if(year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(0);
                }
            } else {
                if(year_heading != null) {
                    year_heading.setVisibility(8);
                }

                if(year_line != null) {
                    year_line.setVisibility(8);
                }

                if(year != null) {
                    year.setVisibility(8);
                }
            }

            View shoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcast_heading != null) {
                    shoutcast_heading.setVisibility(0);
                }

                if(shoutcast_line != null) {
                    shoutcast_line.setVisibility(0);
                }

                if(shoutcast != null) {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(0);
                }
            } else {
                if(shoutcast_heading != null) {
                    shoutcast_heading.setVisibility(8);
                }

                if(shoutcast_line != null) {
                    shoutcast_line.setVisibility(8);
                }

                if(shoutcast != null) {
                    shoutcast.setVisibility(8);
                }
            }

            View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
            View description_line = this.trackInfoView.findViewById(R.id.description_line);
            final TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(description_heading != null) {
                    description_heading.setVisibility(0);
                }

                if(description_line != null) {
                    description_line.setVisibility(0);
                }

                if(description != null) {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(0);
                    // The saved scroll offset is restored only when a description is shown.
                    final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scroll != null) {
                        // restore the scroll position once the dialog has been laid out
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Audio501632.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(description_heading != null) {
                    description_heading.setVisibility(8);
                }

                if(description_line != null) {
                    description_line.setVisibility(8);
                }

                if(description != null) {
                    description.setVisibility(8);
                }
            }
        }

    }

    /**
     * Answers to the storage requests from setRingtoneWithStorageCheck, whose request codes are
     * the menu types: 1 ringtone, 2 notification, 3 alarm, the last converted to sound type 4.
     * Granted means a non-empty result whose first entry is 0. Other codes go to the superclass.
     * The pending pair is cleared after every result, granted or not, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setTrackAsSound(this.pendingTrackIndex, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setTrackAsSound(this.pendingTrackIndex, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setTrackAsSound(this.pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Plays a row of the list. The local playlist's current index moves first and the row's item
     * is read from the adapter. With an item and a connected service, the local playlist goes to
     * the service and a play intent with the index is sent through startService, so playback is
     * not tied to this activity's binding. Without a binding one is started and onServiceConnected
     * later refreshes the UI; with one the UI is refreshed at once.
     */
    private void playTrackAt(int track_index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(track_index);
        }

        AudioItem track_info = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
        if(adapter != null) {
            track_info = adapter.getItem(track_index);
        }

        if(track_info != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent start_intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            start_intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", track_index);
            this.startService(start_intent);
            // Dropping the cached title view makes the next refreshPlaybackUi write the service's
            // now-playing text for the new track.
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(start_intent, this.serviceConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Looks up and caches the current-time label on first use and skips quietly when it does not
     * exist; setTotalTime below does the same for the total label.
     */
    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Lower-cases the type name, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    @Override
    public final void onItemClick(int track_index) {
        // Negative indices are ignored.
        if(track_index >= 0) {
            this.playTrackAt(track_index);
            String event_label = getEventName();
            String event_action = this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added without a playlist or for an index out of
     * range, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track_index) {
        if(this.playlist != null) {
            if(!this.playlist.isValidIndex(track_index)) {
                return;
            }

            AudioItem item = this.playlist.getItem(track_index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track_index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, track_index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, track_index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, track_index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, track_index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts from the
     * local current index, 0 without a playlist, with player type 0; pause and stop only send the
     * service's actions, and all three do nothing before the service is connected.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            String label;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int track_index = 0;
                    if(this.playlist != null) {
                        track_index = this.playlist.getCurrentIndex();
                    }

                    play.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", track_index);
                    play.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    this.startService(play);
                    label = getEventName();
                    String action = this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pause);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stop);
                }
            } else if(id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they move the local current index and redraw the list, so the selected row
                // follows without starting playback.
                if(this.isPlayingThisPlaylist()) {
                    Intent prev = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prev);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    Intent next = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(next);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference through getShuffleMode, so it flips
                // whatever mode was last saved.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode current_mode = this.getRepeatMode();
                switch(current_mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Dispatches context-menu choices by group id, with the item id as the track index. Groups 1
     * to 4 and 6 match onCreateItemContextMenu; 11 to 19 are cache and playback actions on a
     * single row. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        if(item_id == -1) {
            return super.onContextItemSelected(item);
        }

        int group_id = item.getGroupId();
        // Track info: storing the item and showing dialog 3 makes onPrepareDialog start the fetch.
        if(group_id == 6) {
            if(this.playlist != null) {
                AudioItem track_item = this.playlist.getItem(item_id);
                if(track_item != null) {
                    track_item.type.isLiveStream();
                    this.pendingTrackItem = track_item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        AudioItem track_item;
        Intent cache_intent;
        switch(group_id) {
        // Setting a sound is a two-step chain: write-settings access first, with a trip to the
        // system screen when it is missing, then storage permission in
        // setRingtoneWithStorageCheck.
        case 1:
            if(this.ringtoneEnabled) {
                if(this.canWriteSystemSettings()) {
                    this.setRingtoneWithStorageCheck(1, item_id);
                } else {
                    this.requestSettingsPermission(1, item_id);
                }
            }
            return true;
        case 2:
            if(this.notificationEnabled) {
                if(this.canWriteSystemSettings()) {
                    this.setRingtoneWithStorageCheck(2, item_id);
                } else {
                    this.requestSettingsPermission(2, item_id);
                }
            }
            return true;
        case 3:
            if(this.alarmEnabled) {
                if(this.canWriteSystemSettings()) {
                    this.setRingtoneWithStorageCheck(3, item_id);
                } else {
                    this.requestSettingsPermission(3, item_id);
                }
            }
            return true;
        // Share builds the text from the row's item with buildNowPlayingText, falls back to the
        // app label when that text is empty, and sends it as a plain text SEND intent.
        case 4:
            if(this.shareEnabled) {
                Intent share_intent = null;
                if(this.playlist != null) {
                    track_item = this.playlist.getItem(item_id);
                    if(track_item != null) {
                        String text = this.buildNowPlayingText(track_item);
                        if(text.length() == 0) {
                            text = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.appLabelId)});
                        }

                        share_intent = new Intent("android.intent.action.SEND");
                        share_intent.setType("text/plain");
                        share_intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

                if(share_intent != null) {
                    this.startActivity(share_intent);
                }
            }
            return true;
        // Downloads the track into the cache and plays it when done. The play intent travels as a
        // PendingIntent, together with a second PendingIntent that reloads this playlist. Each
        // gets its own request code from IdGenerator.next(), so the two never resolve to the same
        // PendingIntent.
        case 11:
            if(this.playlist != null) {
                track_item = this.playlist.getItem(item_id);
                if(track_item != null && track_item.isDownloadable() && !track_item.type.isLiveStream()) {
                    int request_code = IdGenerator.next();
                    Playlist current_playlist = this.playlist;
                    String title = track_item.title;
                    Intent play_intent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
                    play_intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", item_id);
                    play_intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    if(current_playlist != null) {
                        play_intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", current_playlist.id);
                    }

                    play_intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501632_PlaylistManager.getActionPrefix());
                    // The title extra is added only when it is non-empty.
                    if(title != null && !title.isEmpty()) {
                        play_intent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                    }

                    Intent load_intent = Audio501632_PlaylistManager.createLoadIntent(this, "Audio501632_playlist.json");
                    play_intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                    PendingIntent service = PendingIntent.getService(this, request_code, play_intent, 0);
                    if(service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }

                    // With the cache service bound the download starts directly with autoplay;
                    // otherwise the same uri, autoplay flag and PendingIntent go as a DOWNLOAD
                    // intent to AudioCacheService on the application context.
                    if(this.audioCacheService != null) {
                        this.audioCacheService.startDownload(track_item.uri, false, true, service);
                    } else {
                        Intent download_intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        download_intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track_item.uri);
                        download_intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                        download_intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", service);
                        this.startService(download_intent);
                    }

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            return true;
        // Download only, without autoplay; live streams and items that are not downloadable are
        // skipped.
        case 12:
            if(this.playlist != null) {
                track_item = this.playlist.getItem(item_id);
                if(track_item != null && track_item.isDownloadable() && !track_item.type.isLiveStream()) {
                    if(this.audioCacheService != null) {
                        this.audioCacheService.download(track_item.uri);
                        return true;
                    }

                    cache_intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cache_intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track_item.uri);
                    cache_intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                    this.startService(cache_intent);
                }
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if(this.playlist != null && this.audioCacheService != null) {
                track_item = this.playlist.getItem(item_id);
                if(track_item != null) {
                    this.audioCacheService.cancelDownload(track_item.uri);
                }
            }
            return true;
        // Both groups simply play the row.
        case 14:
        case 15:
            this.playTrackAt(item_id);
            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track, so long-pressing another row does not interrupt playback.
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item_id)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoResume(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return true;
        case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item_id)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoResume(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return true;
        case 18:
            // Restart from the beginning: for the playing row the service seeks to 0 and, with a
            // cache service, the cached progress is reset too; for any other row only the cached
            // progress is reset, which needs the cache service. The list is redrawn only when
            // something changed.
            if(this.audioService != null && this.playlist != null) {
                boolean changed = false;
                if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item_id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(item_id), 0);
                    }

                    changed = true;
                } else if(this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(item_id), 0);
                    changed = true;
                }

                if(changed) {
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19:
            // Deletes the cached copy, directly when the cache service is bound and by DELETE
            // intent otherwise.
            if(this.playlist != null) {
                track_item = this.playlist.getItem(item_id);
                if(track_item != null) {
                    if(this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(track_item.uri);
                        return true;
                    }

                    cache_intent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    cache_intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", track_item.uri);
                    this.startService(cache_intent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * looked up again on each call because onStop drops it. When the service plays this playlist
     * and is prepared, the bar's maximum becomes the service's duration and a position of -1 shows
     * as 0:00; while playing, progressUpdater is scheduled one second later. In every other case
     * the bar is disabled and the display reset to 0:00 and no_track.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            int total_duration;
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    total_duration = this.audioService.getDuration();
                    this.seekBar.setMax(total_duration);
                    int position;
                    String pos_text;
                    // The service's now-playing text replaces the title only when the title view
                    // was dropped, nothing has been shown yet, or the title is no_track, so text
                    // set by broadcasts is not overwritten on every refresh.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String text = this.audioService.getNowPlayingText();
                        this.setTrackTitle(text);
                    }

                    position = this.audioService.getCurrentPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        pos_text = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        pos_text = "0:00";
                    }

                    this.setCurrentTime(pos_text);
                    total_duration = this.audioService.getDuration();
                    String total_text = "0:00";
                    if(total_duration != -1) {
                        total_text = TimeFormat.format(total_duration);
                    }

                    this.setTotalTime(total_text);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio501632.this.audioService != null) {
                            if(Audio501632.this.isPlayingThisPlaylist()) {
                                Audio501632.this.audioService.seekTo(progress);
                            }

                            Audio501632.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean is_playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(is_playing);
            } else {
                // Not playing this playlist: the controls show the idle state and any blink of the
                // time label stops.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter_1 = this.recycler.getAdapter();
                if(adapter_1 != null) {
                    adapter_1.notifyDataSetChanged();
                }
            }
        }

    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view is touched, so the text is kept for saving even
        // while no title view exists.
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    private void updatePlayPauseButtons(boolean is_playing) {
        // Exactly one of play and pause is visible, pause while playing; playing counts only when
        // the service is on this playlist, so playback of another playlist shows the play button
        // here.
        is_playing = is_playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(is_playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(is_playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Sets up views, restores dialog and menu state, then decides how the playlist arrives. With
     * the playlist manager idle, an expandable playlist is requested from it and arrives later
     * through PlaylistManagerReceiver, while a plain one is built at once from the resource arrays
     * and shown. With the manager busy nothing is requested, and only the refresh spinner is
     * resumed when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio501632_activity_title);
        // The controls layout is inflated into the music_controls stub; an inflated id of -1
        // (View.NO_ID) keeps the id declared in the inflated layout.
        ViewStub viewstub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(-1);
            View inflated = viewstub.inflate();
            if(inflated == null) {
                viewstub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev_button = (ImageButton)this.findViewById(R.id.prev);
        if(prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton)this.findViewById(R.id.next);
        if(next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle_button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }

        ImageButton repeat_button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if(this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }

        boolean loading = false;
        String statusText;
        // Restoring: a saved pendingTrackItem marks an info fetch in flight, which loading records
        // for the max-age choice below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                loading = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                this.setTrackTitle(statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if(intent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean auto_start = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if(!Audio501632_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501632_track_types, R.array.Audio501632_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; a track info dialog that is open or still loading lowers
                // the max age to 0.
                long max_age_millisecs = 86400000L;
                if(this.showingTrackInfo || loading) {
                    max_age_millisecs = 0L;
                }

                this.loadPlaylist(max_age_millisecs);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays with
                // the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501632/playlist_939981_647135_501632";
                builder = builder.fromResources(this, R.array.Audio501632_track_files, R.array.Audio501632_track_titles, R.array.Audio501632_track_descriptions, R.array.Audio501632_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is busy: only a fresh start recomputes expandability, while a restore
            // keeps the saved values.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501632_track_types, R.array.Audio501632_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio501632_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        LinearLayout ad_layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad_layout);
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tints from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs once; onPrepareDialog fills or starts them each time they
     * are shown. Dialog 2 keeps its inflated view in trackInfoView, and both its OK button and
     * cancelling clear showingTrackInfo, so it is no longer refilled or saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio501632.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio501632.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            // Cancelling the progress dialog cancels the running fetch with interruption, drops
            // the pending item and removes the dialog.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Audio501632.this.trackInfoTask != null) {
                        Audio501632.this.trackInfoTask.cancel(true);
                        Audio501632.this.trackInfoTask = null;
                        Audio501632.this.pendingTrackItem = null;
                        Audio501632.this.removeDialog(3);
                    }

                }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed; the
        // refresh item stays only when needRefreshAction is set, and a spinner requested before
        // the menu existed starts now.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.showShareMenu) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad_layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad_layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch, then drops the pending item and the service reference
        // before the superclass runs.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String label;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            break;
        // Refresh saves the scroll position and expands the playlist again from the resources.
        case R.id.refresh:
            this.savePlaybackPosition();
            this.expandPlaylist();
            label = getEventName();
            label = this.getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        // Share prefers the service's now-playing text when it is prepared and adds the uri of a
        // remote current item: text T and remote uri U give listening_to of T, a space, then U.
        // Without a prepared service, the local current item goes through buildNowPlayingText, and
        // empty text falls back to listening_to with the app label.
        case R.id.share:
            String text = "";
            String url;
            if(this.audioService != null && this.audioService.isPrepared()) {
                String title = this.audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, new Object[]{title});
                }

                AudioItem item_for_url = this.audioService.getCurrentItem();
                if(item_for_url != null && item_for_url.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    url = item_for_url.uri;
                    text = text + url;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem current_item = this.playlist.getCurrentItem();
                text = this.buildNowPlayingText(current_item);
            }

            url = text;
            if(text.length() == 0) {
                url = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.appLabelId)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", url);
            this.startActivity(shareIntent);
            break;
        // After the mode is set, handled stays false, so the superclass also receives the item.
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        default:
            handled = false;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the stored modes; OFF
     * is selected when the repeat mode matches no other case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selected_id;
        MenuItem group_item = menu.findItem(R.id.shuffle_mode);
        if(group_item != null) {
            SubMenu submenu = group_item.getSubMenu();
            if(submenu != null) {
                MenuItem selected = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        group_item = menu.findItem(R.id.repeat_mode);
        if(group_item != null) {
            SubMenu submenu = group_item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode current_mode = this.getRepeatMode();
                selected_id = R.id.repeat_mode_off;
                switch(current_mode) {
                case ONE_TRACK:
                    selected_id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selected_id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem selected = submenu.findItem(selected_id);
                if(selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list scroll position and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.configurationRetained = false;
    }

    /**
     * For an expandable playlist the manager's status decides the work on returning from stopped:
     * EXPANDED starts a fresh expansion and SAVED a load with a one-day max age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501632_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is tearing this instance down; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is captured only while it is showing; the other fields are
     * saved every time, null strings included.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        View scroll;
        if(this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Runs when the bindService call completes. It takes the service from the binder's weak
     * reference, sets serviceBound, refreshes the UI and restarts the blink when the service is
     * paused on this playlist, then reconciles the playlists and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio501632.this.audioService = (AudioService)binder.serviceReference.get();
            Audio501632.this.serviceBound = true;
            Audio501632.this.refreshPlaybackUi();
            if(Audio501632.this.audioService != null && Audio501632.this.isPlayingThisPlaylist() && Audio501632.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio501632.this.blinker != null) {
                Audio501632.this.blinker.start();
            }

            // An empty service receives the local playlist. When both hold the same playlist, the
            // activity adopts the service's instance so both share one current index and order,
            // and the adapter gets it too. A service on another playlist is left alone.
            if(Audio501632.this.playlist != null && Audio501632.this.audioService != null) {
                Playlist service_playlist = Audio501632.this.audioService.getPlaylist();
                if(service_playlist == null || service_playlist.size() == 0) {
                    Audio501632.this.audioService.setPlaylist(Audio501632.this.playlist);
                    Audio501632.this.audioService.startIndex = 0;
                    Audio501632.this.audioService.setAutoResume(false);
                } else if(Audio501632.this.playlist.isSameAs(service_playlist)) {
                    Audio501632.this.playlist = service_playlist;
                    Audio501632.this.audioService.startIndex = 0;
                    Audio501632.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio501632.this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }

                if(Audio501632.this.pendingAutoPlayTrack >= 0) {
                    boolean same_playlist = Audio501632.this.playlist.isSameAs(Audio501632.this.audioService.getPlaylist());
                    // Precedence makes this stopped, or else paused on another playlist: paused on
                    // this playlist means no restart, and the request is cleared in every case.
                    if(Audio501632.this.audioService.isStopped() || Audio501632.this.audioService.isPaused() && !same_playlist) {
                        Audio501632.this.playTrackAt(Audio501632.this.pendingAutoPlayTrack);
                    }
                    Audio501632.this.pendingAutoPlayTrack = -1;
                    Audio501632.this.autoPlayPending = false;
                } else if(Audio501632.this.autoPlayPending) {
                    Audio501632.this.playTrackAt(0);
                    Audio501632.this.autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode shuffle_mode = Audio501632.this.getShuffleMode();
            Audio501632.this.updateShuffleIcon(shuffle_mode);
            Playlist.RepeatMode repeat_mode = Audio501632.this.getRepeatMode();
            Audio501632.this.updateRepeatIcon(repeat_mode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still references the lost service.
            Audio501632.this.serviceBound = false;
        }
    };
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared audio_cache.dat cache, then calls loadIfNotFound with this
            // screen's own cache file name.
            ServiceBinder binder = (ServiceBinder)service;
            Audio501632.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Audio501632.this.cacheServiceBound = true;
            Audio501632.this.audioCacheService.selectCache("audio_cache.dat");
            Audio501632.this.audioCacheService.loadIfNotFound("Audio501632_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio501632.this.cacheServiceBound = false;
            Audio501632.this.pendingRequest = null;
        }
    };
    /**
     * Blink tick while paused: alternates the current-time label between VISIBLE (0) and INVISIBLE
     * (4); INVISIBLE keeps the label's space, so the bar layout does not shift.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio501632.this.currentTimeView != null) {
                if(Audio501632.this.titleVisible) {
                    Audio501632.this.currentTimeView.setVisibility(0);
                } else {
                    Audio501632.this.currentTimeView.setVisibility(4);
                }

                Audio501632.this.titleVisible = !Audio501632.this.titleVisible;
            }

        }
    });
    /**
     * Once-a-second position update. It reschedules itself only while the service reports playing,
     * so pausing or stopping ends the loop until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio501632.this.audioService != null) {
                if(Audio501632.this.seekBar != null) {
                    int position = Audio501632.this.audioService.getCurrentPosition();
                    String pos_text;
                    if(position != -1) {
                        Audio501632.this.seekBar.setProgress(position);
                        pos_text = TimeFormat.format(position);
                    } else {
                        Audio501632.this.seekBar.setProgress(position);
                        pos_text = "0:00";
                    }

                    Audio501632.this.setCurrentTime(pos_text);
                    if(Audio501632.this.audioService.isPlaying()) {
                        Audio501632.this.seekBar.postDelayed(Audio501632.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Binds the audio service unless it is bound or a bind is already pending; serviceBinding
     * prevents a second bindService before onServiceConnected arrives. Flag 1 is BIND_AUTO_CREATE.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent start = new Intent("com.r.n.b.musik.hip.hop.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            this.bindService(start, this.serviceConnection, 1);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start/stop pair registers each receiver once.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio501632.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes with whatever service reference is held now; onServiceConnected refreshes
        // again once binding completes.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache sync, unbinds (also for a bind still pending), unregisters the
     * receivers and stops the blink with the time label left visible. The cached title and seek
     * bar views are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio501632_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.blinker != null) {
            this.blinker.stop();
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Starts a full expansion. A fresh playlist with only path, expand mode, stored modes and
     * owner class is published as the manager's current playlist, and the resource array ids for
     * files, titles, descriptions and types travel in the intent for the service to fill it;
     * SAVE_AFTER_EXPANDING asks for the JSON file to be written afterwards. The outcome arrives as
     * a broadcast for PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expand_intent = new Intent("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio501632_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501632/playlist_939981_647135_501632";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist new_playlist = builder.build();
        Audio501632_PlaylistManager.setCurrentPlaylist(new_playlist);
        expand_intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501632_track_files);
        expand_intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501632_track_titles);
        expand_intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501632_track_descriptions);
        expand_intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501632_track_types);
        expand_intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501632_playlist.json");
        expand_intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expand_intent);
        this.startRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu exists there is no
     * item, so progressWhenReady keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean progress_when_ready = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progress_when_ready = false;
        }

        this.progressWhenReady = progress_when_ready;
    }

    private void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Shows the local playlist: the adapter is created on first use and otherwise just receives
     * the new playlist. The list scrolls to the row saved under listIndex in this activity's own
     * preferences.
     */
    private void refreshPlaylistView() {
        if(this.recycler != null) {
            if(this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio501632));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int list_index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(list_index);
                }
            }

            // With a service present, any pending auto-play runs, by index or from track 0, under
            // the same stopped-or-paused-elsewhere rule as onServiceConnected; without a pending
            // request the method returns early.
            if(this.playlist != null && this.audioService != null) {
                boolean same_playlist;
                if(this.pendingAutoPlayTrack >= 0) {
                    same_playlist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !same_playlist) {
                        this.playTrackAt(this.pendingAutoPlayTrack);
                    }

                    this.pendingAutoPlayTrack = -1;
                } else {
                    if(!this.autoPlayPending) {
                        return;
                    }

                    same_playlist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !same_playlist) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", 0);
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL by default. Enum valueOf never returns null, so
     * the fallbacks to the playlist, the service and SEQUENTIAL apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            String mode_string = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(mode_string);
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences result = this.getAppPreferences();
        if(result != null) {
            String mode_string = result.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(mode_string);
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The manager takes the playlist from its static current slot, so it is published there before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent save_intent = new Intent("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.action.SAVE", null, this, Audio501632_PlaylistManager.class);
        save_intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501632_playlist.json");
        Audio501632_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(save_intent);
    }

    /**
     * Stores the first completely visible row (0 when the layout manager reports -1), plus the
     * playlist's player state name and current index, in this activity's preferences;
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPosition() {
        int list_index = 0;
        if(this.layoutManager != null) {
            list_index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(list_index == -1) {
                list_index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", list_index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        int current_track = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", current_track);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is connected and its playlist is the same as the local one by
     * isSameAs; playback of another playlist does not count.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stopping also forces the label visible, since the blink may have left it invisible.
     */
    private void stopTitleBlink() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }

    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected when it is the same playlist.
    private void applyPlaylistToService(Playlist new_playlist) {
        // Nothing happens without a service or a new playlist. Otherwise the new list takes over
        // the service's current track and playback state where they apply, then replaces the
        // service's playlist.
        if(this.audioService != null && new_playlist != null) {
            Playlist service_playlist = this.audioService.getPlaylist();
            if(service_playlist != null) {
                Playlist.checkState();
                // When the service's playlist is not equal to the local one, it must still be the
                // same playlist as the new one, or the method returns and the service keeps what
                // it plays. The service index is trusted when its item matches the service's
                // current item; otherwise that item is searched in the new list, first as an item
                // and then by uri. Example: the service plays b.mp3 at index 1 but the new list
                // holds it at 3, so indexOfUri finds 3. An invalid result leaves the index
                // unchanged.
                if(!service_playlist.isEqualTo(this.playlist)) {
                    if(!service_playlist.isSameAs(new_playlist)) {
                        return;
                    }

                    int current_index = service_playlist.getCurrentIndex();
                    if(current_index == -1 || !AudioItem.areSame(service_playlist.getItem(current_index), this.audioService.getCurrentItem())) {
                        AudioItem current_track = this.audioService.getCurrentItem();
                        if(current_track != null) {
                            current_index = new_playlist.indexOf(current_track);
                            if(current_index == -1) {
                                current_index = new_playlist.indexOfUri(current_track.uri);
                            }
                        } else {
                            current_index = -1;
                        }
                    }

                    if(new_playlist.isValidIndex(current_index)) {
                        new_playlist.setCurrentIndex(current_index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, including the
                // case where it equals the local one and no index search was done.
                new_playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(new_playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path for it.
     */
    private boolean cacheFileExists(String file_name) {
        return this.audioCacheService != null && file_name != null && file_name.length() > 0 && new File(this.audioCacheService.getCachePath(file_name)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int main_color, int status_color) {
        // A main colour of -1 leaves the controls bar background unchanged; the status colour goes
        // to applyToolbarColors, where -1 again means take the tints from the theme.
        if(main_color != -1) {
            this.toolbarColor = main_color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(status_color);
    }

    static {
        parentChecker = new AndromoActivity.ParentChecker();
        sRetainState = true;
    }

    /**
     * -1 is the "none" sentinel for the pending permission request, the pending track and the
     * auto-play track; appLabelId -1 means "use the default label" in onCreate.
     */
    public Audio501632() {
        // Every context-menu action and the share menu item start enabled.
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareMenu = true;
        this.appLabelId = -1;
        this.showingTrackInfo = false;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.pendingAutoPlayTrack = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // default tint until the toolbar theme has been resolved
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.handler = new Handler();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, hand it to the service and redraw; NOT_LOADED falls back to
     * a full expansion from resources; an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status_text;
            if("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the local playlist is replaced: true when the service has no
                // playlist or the same one as the old local playlist, false when there is no
                // service. Example: the service plays this list when a reload arrives, so
                // same_playlist is true and the service is given the new instance.
                boolean same_playlist = true;
                if(audioService != null) {
                    Playlist avail_playlist = audioService.getPlaylist();
                    if(avail_playlist != null && !avail_playlist.isSameAs(playlist)) {
                        same_playlist = false;
                    }
                } else {
                    same_playlist = false;
                }

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist new_playlist = Audio501632_PlaylistManager.getCurrentPlaylist();
                if(new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is sent back to the manager to be saved.
                    savePlaylist();
                    if(same_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: it is built by expansion, and the resulting broadcast lands
                // in the next branch.
                expandPlaylist();
            } else if("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as for LOADED; no save follows here, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean match_found = true;
                if(audioService != null) {
                    Playlist avail_playlist = audioService.getPlaylist();
                    if(avail_playlist != null && !avail_playlist.isSameAs(playlist)) {
                        match_found = false;
                    }
                } else {
                    match_found = false;
                }

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist expanded_playlist = Audio501632_PlaylistManager.getCurrentPlaylist();
                if(expanded_playlist != null) {
                    playlist = expanded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(match_found) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.r.n.b.musik.hip.hop.Audio501632.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; load and save errors cause no
                // change here.
                status_text = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if(status_text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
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
     * Handles the audio service's local broadcasts, all ignored unless the service plays this
     * playlist. State changes drive the buttons, blink, seek bar and title, and the list is
     * redrawn after each; position changes move the bar; text changes set the title; errors show
     * their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio501632.this.isPlayingThisPlaylist()) {
            } else {
                String state;
                if("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                    int player_type = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playback_state = AudioService.PlaybackState.valueOf(state);
                    switch(playback_state) {
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        Audio501632.this.updatePlayPauseButtons(false);
                        if(Audio501632.this.blinker != null) {
                            Audio501632.this.blinker.start();
                        }
                        break;
                    // refreshPlaybackUi also schedules the once-a-second progress updater again.
                    case Playing:
                        Audio501632.this.refreshPlaybackUi();
                        Audio501632.this.updatePlayPauseButtons(true);
                        Audio501632.this.stopTitleBlink();
                        break;
                    // Preparing switches the title to the service's text, shows the pause button
                    // and resets the bar and time to zero.
                    case Preparing:
                        if(Audio501632.this.audioService != null) {
                            state = Audio501632.this.audioService.getNowPlayingText();
                            Audio501632.this.setTrackTitle(state);
                        }

                        Audio501632.this.updatePlayPauseButtons(true);
                        Audio501632.this.stopTitleBlink();
                        if(Audio501632.this.seekBar != null) {
                            Audio501632.this.seekBar.setProgress(0);
                        }

                        Audio501632.this.setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already shows no_track: a title Song becomes
                    // empty, while no_track stays.
                    case Stopped:
                        if(Audio501632.this.seekBar == null) {
                            Audio501632.this.seekBar = (SeekBar)Audio501632.this.findViewById(R.id.seekbar);
                        }

                        if(Audio501632.this.seekBar != null) {
                            Audio501632.this.seekBar.setProgress(0);
                        }

                        Audio501632.this.setCurrentTime("0:00");
                        Audio501632.this.updatePlayPauseButtons(false);
                        Audio501632.this.stopTitleBlink();
                        if(Audio501632.this.statusText != null && !Audio501632.this.statusText.equals(Audio501632.this.getString(R.string.no_track))) {
                            Audio501632.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }

                    RecyclerView.Adapter adapter = Audio501632.this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio501632.this.seekBar != null) {
                        int seek_position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                        Audio501632.this.seekBar.setProgress(seek_position);
                        state = TimeFormat.format(seek_position);
                        Audio501632.this.setCurrentTime(state);
                    }
                } else if("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track; while the service is stopped,
                    // non-empty text is blanked unless the title is no_track, matching the Stopped
                    // case.
                    String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                    if(text != null && text.length() != 0) {
                        if(Audio501632.this.audioService != null && Audio501632.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio501632.this.statusText != null && !Audio501632.this.statusText.equals(Audio501632.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio501632.this.getString(R.string.no_track);
                    }

                    Audio501632.this.setTrackTitle(text);
                } else if("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                    state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                    if(state != null) {
                        Audio501632.this.setTrackTitle(state);
                    }
                }

            }
        }
    }

    /**
     * Reconciles cache entries of the playlist's tracks with files on disk and with playback, then
     * redraws the list if anything changed. A pinned entry stays pinned only while the cache is
     * available and its file exists; an unpinned DOWNLOADED entry is pinned when its file exists
     * and reset to NONE otherwise. With the audio service present, QUEUED entries start
     * downloading when the network is available, stale playing marks become STOPPED, and the
     * current track's status follows the service. isCancelled is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if(Audio501632.this.playlist != null && Audio501632.this.audioCacheService != null) {
                boolean cache_available = NetworkUtils.isCacheAvailable();
                boolean auto_download = NetworkUtils.isAvailable();
                int track_count;
                if(Audio501632.this.audioService != null) {
                    boolean is_streaming_playlist = Audio501632.this.playlist.isSameAs(Audio501632.this.audioService.getPlaylist());
                    AudioItem current_item;
                    if(is_streaming_playlist) {
                        current_item = Audio501632.this.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, AudioItem.empty() is compared
                        // instead; is_current is only used together with is_streaming_playlist, so
                        // its value does not matter then.
                        current_item = AudioItem.empty();
                    }

                    track_count = Audio501632.this.playlist.size();
                    for(int i = 0; i < track_count && !this.isCancelled(); ++i) {
                        AudioItem track_item = Audio501632.this.playlist.getItem(i);
                        if(track_item != null) {
                            String cache_uri = track_item.uri;
                            boolean is_current = track_item.isSameAs(current_item);
                            // Only tracks that already have a cache entry are reconciled; others
                            // can still receive a status below when they are the current track.
                            if(Audio501632.this.audioCacheService.containsEntry(cache_uri)) {
                                CacheItem cache_item = Audio501632.this.audioCacheService.getCacheItem(cache_uri);
                                if(cache_item.pinned) {
                                    if(!(cache_available && Audio501632.this.cacheFileExists(cache_item.fileName))) {
                                        Audio501632.this.audioCacheService.setPinned(cache_uri, false);
                                        changed = true;
                                    }
                                } else if(cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cache_available && Audio501632.this.cacheFileExists(cache_item.fileName)) {
                                        Audio501632.this.audioCacheService.setPinned(cache_uri, true);
                                    } else {
                                        Audio501632.this.audioCacheService.setStatus(cache_uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cache_item.state;
                                if(auto_download && state == CacheItem.CacheState.QUEUED) {
                                    if(track_item.isDownloadable() && !track_item.type.isLiveStream()) {
                                        Audio501632.this.audioCacheService.download(track_item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!is_streaming_playlist || !is_current)) {
                                    Audio501632.this.audioCacheService.setStatus(cache_uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if(is_streaming_playlist && is_current) {
                                if(Audio501632.this.audioService.isPlaying()) {
                                    if(Audio501632.this.audioService.isStreaming()) {
                                        Audio501632.this.audioCacheService.setStatus(cache_uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        Audio501632.this.audioCacheService.setStatus(cache_uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(Audio501632.this.audioService.isPaused()) {
                                    Audio501632.this.audioCacheService.setStatus(cache_uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only pinning is reconciled; continue skips entries
                    // that need no change, so changed is set only when an entry is actually
                    // updated.
                    track_count = Audio501632.this.playlist.size();
                    for(int i = 0; i < track_count && !this.isCancelled(); ++i) {
                        AudioItem track_item = Audio501632.this.playlist.getItem(i);
                        if(track_item != null) {
                            String cache_uri = track_item.uri;
                            if(Audio501632.this.audioCacheService.containsEntry(cache_uri)) {
                                CacheItem cache_item = Audio501632.this.audioCacheService.getCacheItem(cache_uri);
                                if(cache_item.pinned) {
                                    if(cache_available && Audio501632.this.cacheFileExists(cache_item.fileName)) {
                                        continue;
                                    }

                                    Audio501632.this.audioCacheService.setPinned(cache_uri, false);
                                } else {
                                    if(cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cache_available && Audio501632.this.cacheFileExists(cache_item.fileName)) {
                                        Audio501632.this.audioCacheService.setPinned(cache_uri, true);
                                    } else {
                                        Audio501632.this.audioCacheService.setStatus(cache_uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(Audio501632.this.playlist != null) {
                AudioCacheService cache_service = Audio501632.this.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Redraws only when not cancelled, something changed and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean)param;
            if(!this.isCancelled() && changed.booleanValue() && Audio501632.this.recycler != null) {
                RecyclerView.Adapter adapter = Audio501632.this.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }
}
