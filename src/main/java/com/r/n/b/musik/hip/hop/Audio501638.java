/*
 * Lists one audio playlist and drives playback through a bound AudioService, mirroring the
 * service's state in a control bar of seek bar, time labels and transport, shuffle and repeat
 * buttons. The playlist comes from string-array resources or, when expandable, from
 * Audio501638_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into
 * syncServicePlaylist and refreshPlaylistView calls. onStart binds the service and registers three
 * local receivers, and onStop releases them; until loading or binding completes, playlist and
 * audioService may be null. Per-track context menu actions set ringtones after permission round
 * trips, share text, show metadata through managed dialogs 2 and 3, or drive AudioCacheService.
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
 * Acts as click listener for the control-bar buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows. A row reports its adapter position, and that position is used directly
 * as the playlist index everywhere below.
 */
public class Audio501638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing this activity and the literal "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Yields "audio_event": the literal "Audio" is lower-cased and then suffixed.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last toolbar swatch color; written only when the swatch supplies a real color, that is
     * anything other than -1.
     */
    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                com.r.n.b.musik.hip.hop.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the toolbar's palette colors, with -1 meaning a color was not supplied. The control
     * bar takes the primary color only when one exists, but applyThemeColors runs in every case,
     * so an accent of -1 falls back to the toolbar theme's primary color there.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsView = (LinearLayout) findViewById(
                    R.id.music_controls);
            // The control bar comes from a ViewStub inflated in onCreate and may be absent, so
            // this lookup can return null.
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Handles the options menu; handled decides whether the item also goes to the base class.
     * Items that need a loaded playlist count as handled only when one exists, so otherwise they
     * fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Shuffle choices change the mode but leave handled false, so the base class still
            // receives these items afterwards.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is ignored here and forwarded to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This screen always answers the go-to-current request with a toast saying there
                // is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a start command carrying the service's own stop
                // action; handled is set even when the service is not bound, so the item is
                // consumed either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the list position first lets refreshPlaylistView scroll back to the same
                // row once the expanded playlist is broadcast back.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text is chosen in priority order: the service's now-playing text, then the
                // playlist's current item, then a generic message naming the app.
                String title = "";
                // isPrepared is required so getNowPlayingText describes a loaded track rather than
                // an idle player.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so the share never claims the user is
                    // listening to the placeholder text.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(
                                    R.string.no_track))) {
                        title = getString(
                                R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Remote items also carry their URI. With now-playing text T and URI U the
                    // result is the listening_to text for T, a space, then U; when no text was
                    // found it is U alone.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackTitle(playlist.getCurrentItem());
                }
                // When nothing above produced text, the app's label fills the listening_to
                // template, so an empty title is replaced before the intent is sent.
                if (title.length() == 0) {
                    title = getString(
                            R.string.listening_to,
                            AppLabels.getLabel(this,
                                    appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        // Unhandled items go to the base class; handled ones report true to stop further dispatch.
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Dispatches a context-menu choice: the group id selects the action and the item id is the row
     * position, as added in onCreateItemContextMenu. Cases that break rather than return still
     * reach the final return true; only an id of -1 and unknown groups reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles the item.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info: the item is parked in pendingItem and progress dialog 3 is shown;
            // onPrepareDialog for dialog 3 reads pendingItem and starts the metadata lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:        // RINGTONE
                // Ringtone, notification and alarm share one flow: write-settings access is
                // checked first, and when it is missing the user is sent to the system screen
                // before storage permission is asked for. The group id (1, 2 or 3) travels as the
                // pending permission type.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:        // NOTIFICATION
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:        // ALARM
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                // Share builds buildTrackTitle's text for the selected row; intent stays null when
                // the playlist or item is missing, so only the error toast appears and the case
                // falls to the final return.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String title = buildTrackTitle(audioItem);
                            if (title.length() == 0) {
                                title = getString(
                                        R.string.listening_to,
                                        AppLabels.getLabel(this,
                                                appLabelId));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 15:    // PLAY_NOW
            case 14:
                // Both play-now group ids start playback of the row and then fall to the shared
                // return true.
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 12:    // ADD_TO_CACHE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only downloadable, non-live items are cached. A bound cache service
                    // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts
                    // the cache service.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            // cacheService may not be bound. Use intent as fallback.
                            intent = new Intent(
                                    "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 11:    // PLAY_FROM_CACHE
                // Play-from-cache builds an AudioService PLAY intent for this row, wraps it in a
                // PendingIntent and hands that to the cache service, or to a DOWNLOAD intent with
                // AUTOPLAY true, so playback can be triggered later.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent matters: with flags 0 an existing
                        // PendingIntent for an equal intent and the same code is returned
                        // unchanged, extras included, so a second track could otherwise fire with
                        // the first track's index.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent(
                                "com.r.n.b.musik.hip.hop.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", id);
                        // Player type 0 is the same value onStart and onClick send to the service.
                        serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio501638_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
                        }
                        // A PendingIntent for the playlist manager's load of
                        // Audio501638_playlist.json travels inside the play intent under
                        // PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio501638_PlaylistManager.createLoadIntent(
                                this,
                                "Audio501638_playlist.json");
                        serviceIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                notificationId,
                                serviceIntent,
                                0);
                        // The download or its fallback starts only when a PendingIntent exists;
                        // otherwise the user sees an error and the menu event is consumed.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // The fallback below carries this same PendingIntent under
                                // AUTOPLAY_INTENT with AUTOPLAY true.
                                cacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                // cacheService may not be bound. Use intent as fallback.
                                intent = new Intent(
                                        "com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
                                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 13:    // CANCEL_DOWNLOAD
                // Cancelling needs the bound cache service; there is no intent fallback, so when
                // it is unbound the case ends without action.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 19:    // DELETE_CACHED_FILE
                // Deleting a cached copy uses the bound service when possible and a DELETE intent
                // otherwise; either way the event is consumed.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // cacheService may not be bound. Use intent as fallback.
                            intent = new Intent(
                                    "com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 16:    // PAUSE_TRACK
                // Pause, stop and reset act only when the service holds this same playlist and the
                // row is its current track, so choosing them on another row does nothing here.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        // Setting startIndex = 0 ensures that if the service is
                        // restarted the playlist will not start playing from the
                        // item we intend to pause.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:    // STOP_TRACK
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        // Setting startIndex = 0 ensures that if the service is
                        // restarted the playlist will not start playing from the
                        // item we intend to stop.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:    // RESET_TRACK
                // result records whether anything was reset, so the list is redrawn only in that
                // case.
                boolean result = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        // Setting startIndex = 0 ensures that if the service is
                        // restarted the playlist will not start playing from the
                        // item we intend to restart.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // The current track rewinds in the player, and its stored cache progress
                        // is zeroed as well.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        result = true;
                    } else {
                        // For any other row only the stored cache progress can be reset, which
                        // needs the bound cache service.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            result = true;
                        }
                    }
                    if (result) {
                        // notifyDataSetChanged rebinds every row so the reset shows in the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached by cases that broke out of the switch, including ones that changed nothing, so
        // the event still counts as consumed.
        return true;
    }

    /**
     * A row tap plays the tapped track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), have no row to play.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id and an action
     * code as its group id, which onContextItemSelected reads back; nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            // Track info is offered only when an item exists at the position; otherwise a generic
            // header is shown.
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);

                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group ids are handled in onContextItemSelected(MenuItem item)
            if (ringtoneAllowed && hasTelephony()) {
                // Ringtone is offered only where hasTelephony reports a phone radio.
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the "listening to" line for one item: the title followed by any of album, artist and
     * year in parentheses, comma-separated in that order. For title Song with only artist Band the
     * inner text is "Song (Band)"; with album Best and artist Band it is "Song (Best, Band)".
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three fields is non-empty,
                // so a bare title stays as "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // A remote item then gets a space and its URI appended, e.g. "Song (Band)"
                // followed by the stream's URI.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // Untitled items fall back to the URI alone; with neither, the inner text stays
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The inner text is wrapped in the listening_to format in every case, even when it is
        // empty.
        return getString(
                R.string.listening_to,
                text);
    }

    /**
     * Ringtone request waiting on a permission outcome: the menu group, 1 ringtone, 2 notification
     * or 3 alarm, with -1 meaning nothing pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Row position of the track waiting on permission; -1 when nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage-permission step: remembers the request, then ensures WRITE_EXTERNAL_STORAGE. If
     * already granted it sets the sound at once; otherwise it asks, with an explanation dialog
     * first when the platform advises one, and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request from the dialog
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a sound-type
                                        // code.
                                        ActivityCompat.requestPermissions(Audio501638.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                    // Any button other than OK, including the negative one, drops
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside touch cancels the dialog and likewise drops
                                // the request.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Menu types map to sound-type codes 1, 2 and 4, the values getRingtoneTypeLabel
                // accepts; alarm, menu type 3, becomes code 4.
                case 1:
                    setRingtoneOfType(track, 1);
                    break;
                case 2:
                    setRingtoneOfType(track, 2);
                    break;
                case 3:
                    setRingtoneOfType(track, 4);
                    break;
                default:
                    break;
            }
            // Clearing here means a later onActivityResult cannot apply this request a second
            // time.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Write-settings step: shows a confirm dialog and, on OK, opens the system screen for
     * modifying settings with request code 50; onActivityResult then resumes the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(
                                        Uri.parse("package:com.r.n.b.musik.hip.hop"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Only request code 50, the write-settings screen, is handled here. The result code is not
     * consulted; access is re-checked directly, and when granted the storage-permission step runs
     * with the remembered type and track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both parts must be set; a -1 means the request was already resolved or
                    // abandoned.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(
                                pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the pending types from setRingtoneWithPermission; on grant each
     * applies its sound-type code (1, 2 or 4) to the remembered track. An empty grantResults, as
     * delivered when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneOfType(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneOfType(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneOfType(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any outcome, including codes passed on to the base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Flags that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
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

    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Whether refresh progress should start once the refresh menu item exists; set when
     * updateRefreshAction runs before the options menu is built.
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps its refresh item; onCreate derives it from
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is expanded by the playlist manager rather than built straight from
     * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while track-info dialog 2 is meant to be visible; saved with the instance state so the
     * dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in dialog 2, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text dialog 2 displays; keeping them in fields lets
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI compared by hasNewBadHtml before a live-stream lookup; a stream whose URI equals it gets
     * empty metadata instead of a new StreamInfoTask. Restored from saved state in onCreate.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Item whose info lookup is running or about to start; saved under GettingTrackInfo so a
     * recreated activity knows a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask metadataTask;

    /**
     * A named preferences file, not tied to this activity class as getPreferences is, holding the
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.r.n.b.musik.hip.hop.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row plus the playlist's player state and current index in
     * the activity's own preferences; refreshPlaylistView reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Remember the first fully visible list item.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, as in an empty list, the top of the list is stored.
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before a refresh or
                    // pause carries on.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when none is stored. valueOf throws
     * IllegalArgumentException for an unknown stored name, and the fallbacks below are reached
     * only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String modeString = pref.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        // Fallback order: the loaded playlist, then the service, then SEQUENTIAL.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String modeString = pref.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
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
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, restores the saved scroll row, then performs any pending autoplay once
     * the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, com.r.n.b.musik.hip.hop.R.layout.audio_list_row_audio501638));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // listIndex comes from savePlaybackState; 0 when nothing was saved.
            int firstIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launching intent. It plays only when the service is
            // stopped, or paused on another playlist: paused on this same playlist skips the
            // replay, while paused elsewhere plays the requested row. The request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // A pendingAutoPlay request starts the first track under the same
                // stopped-or-paused-elsewhere rule.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Without an autoplay request there is nothing more to reset.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Starts playback of one row: marks it current, gives the service this playlist and sends a
     * PLAY command with the index. If the service is not yet bound, the same intent is used to
     * bind, and the control refresh waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at that position or the service is not
        // bound, though the playlist's current index has already moved.
        if ((adapter != null ? adapter.getItem(position) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshControls rewrite the track title, since it updates
            // the title only when this reference is null or the status shows no track.
            titleView = null;
            // The PLAY intent itself is reused for binding; serviceBinding stops onStart from
            // binding again in the meantime.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    /**
     * True only when the bound service holds a playlist that isSameAs this one; the receivers and
     * controls mirror service state only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, which includes any non-null URI while
     * lastBadHtml is null.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * playlist differs in content but is the same playlist, the current track is carried over; a
     * service holding some other playlist is left alone and keeps it.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the loaded playlist by identity,
                    // then by URI. Example: index 2 no longer holds the playing item, which is
                    // found at 5, so 5 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Try to preserve our current track
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes the service's playback state so both report the same
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, which then receives the loaded
            // one directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Sets the repeat indicator's drawable and tint: OFF uses the plain icon in activeIconColor,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both tinted defaultIconColor by
     * the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorPrimary;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    com.r.n.b.musik.hip.hop.R.drawable.ic_repeat_black_24dp));
                    colorPrimary = activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    colorPrimary = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorPrimary = defaultIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(colorPrimary,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the named preferences, then toasts the text if given; the options menu passes null for
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable tinted activeIconColor; SHUFFLE keeps whatever drawable
     * is set and only changes the tint to defaultIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int colorPrimary;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    com.r.n.b.musik.hip.hop.R.drawable.ic_shuffle_black_24dp));
                    colorPrimary = activeIconColor;
                    break;
                case SHUFFLE:
                    colorPrimary = defaultIconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling
     * where needed, then updates the indicator, saves the mode and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            // The service's copy is reshuffled only when hasSameOrder says its order differs from
            // the local one, or there is no local playlist, so a playlist already shuffled above
            // is not shuffled again.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !(currentPlaylist.hasSameOrder(playlist))
                            : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Play and pause are exclusive: pause shows only while the service is playing this playlist,
     * play in every other case. Button references are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delivers lookup results and opens dialog 2. The task and item fields are cleared at once,
     * and the UI work is posted through handler, which was created with the activity on the main
     * thread, so callers on any thread are served.
     */
    void showTrackInfo(AudioItem audioItem, final TrackMetadata metadata) {
        // Clearing pendingItem first keeps onSaveInstanceState from saving a lookup that has
        // already finished.
        metadataTask = null;
        pendingItem = null;
        final AudioItem item = audioItem;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes progress dialog 3 rather than just hiding it, so the next showDialog(3)
                // builds and prepares a new one.
                removeDialog(3);
                // TrackMetadata.empty() is compared by reference and marks the case with no stream
                // data.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // With a song title the heading becomes the item title, a blank line, then the
                    // song title; without one it is just the item title.
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                            item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                            item.title;
                    // Stream status text: online or offline, then current and unique listeners,
                    // peak, maximum and bitrate, one per line; dialog 2 shows its section only
                    // when this is non-empty.
                    trackInfoShoutcast =
                            getString(metadata.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                                    lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners,
                                            metadata.uniqueListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year stay empty on this path, which hides their sections in
                // dialog 2.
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

    /**
     * Managed dialogs: id 2 is track info and id 3 the lookup progress. The platform calls this
     * once per id until removeDialog, and onPrepareDialog each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.r.n.b.musik.hip.hop.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK or dismissal ends showingTrackInfo, so saved state no longer
                                // marks the dialog as open.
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
            case 3: {
                // An indeterminate progress dialog shown while pendingItem's metadata is fetched.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and drops the request; when no task is
                        // running, cancel does nothing further.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills a managed dialog before it is shown: for 2 it copies the trackInfo fields into the
     * view, for 3 it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Content is filled only while showingTrackInfo is set and the inflated view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (text != null) {
                        text.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    // Each of the five sections (artist, album, year, stream status, description)
                    // follows one rule: heading, divider line and text show when the text is
                    // non-empty and are hidden otherwise; views that are missing are skipped.
                    View heading = null;
                    View line = null;
                    text = null;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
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
                    heading = null;
                    line = null;
                    text = null;
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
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
                    heading = null;
                    line = null;
                    text = null;
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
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
                    heading = null;
                    line = null;
                    text = null;
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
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
                    heading = null;
                    line = null;
                    text = null;
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the text is laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                break;
            case 3:
                // The item is captured in a final local so the error runnable below can still read
                // it after pendingItem is cleared.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        // Live streams get a StreamInfoTask for their URI unless it equals
                        // lastBadHtml, in which case the dialog opens at once with empty metadata.
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new StreamListener(this, audioItem));
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        // Files and assets both report through a FileListener; isAsset chooses
                        // between the asset and file tasks.
                        pendingItem = audioItem;
                        FileListener listener = new FileListener(this, audioItem);
                        boolean isAsset = audioItem.isAsset();
                        if (isAsset) {
                            AssetMetadataTask assetInfoTask =
                                    new AssetMetadataTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                String name = audioItem.uri;

                                // Assets sit under the playlist's folder, or Playlist.ASSET_FOLDER
                                // without a playlist: folder songs and URI a.mp3 give
                                // "songs/a.mp3", while an empty folder leaves the URI as is.
                                String folderName = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folderName != null && !"".equals(folderName)) {
                                    name = folderName + "/" + name;
                                }
                                // openFd throws an IOException for an asset that cannot be opened
                                // as a descriptor, such as a compressed one; the catch then opens
                                // dialog 2 with the item's own title and description.
                                AssetFileDescriptor afd =
                                        getAssets().openFd(name);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read from their URI by FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            metadataTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                        break;
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(
                                        Audio501638.this,
                                        R.string.error_getting_item_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio items matching the saved shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem currentItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the starting choice, so any mode other than ONE_TRACK and ALL_TRACKS
                // checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currentItem = repeatMenu.findItem(itemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu: share is pinned to the action bar or removed, and refresh is kept
     * only when refreshNeeded, with any deferred progress started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int resource = com.r.n.b.musik.hip.hop.R.menu.audio_list_options_menu;
        inflater.inflate(resource, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track arrays. A fresh
     * builder carrying the saved modes becomes the manager's current playlist before the start
     * command; the outcome returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio501638_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio501638/playlist_939981_647135_501638";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501638_PlaylistManager.setCurrentPlaylist(
                builder.build());
        // The four array ids name the files, titles, descriptions and types of the tracks.
        intent.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID",
                com.r.n.b.musik.hip.hop.R.array.Audio501638_track_files);
        intent.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID",
                com.r.n.b.musik.hip.hop.R.array.Audio501638_track_titles);
        intent.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.r.n.b.musik.hip.hop.R.array.Audio501638_track_descriptions);
        intent.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.r.n.b.musik.hip.hop.R.array.Audio501638_track_types);
        intent.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501638_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the EXPANDED handler below does not call savePlaylist,
        // unlike the LOADED one.
        intent.putExtra(
                "com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Progress starts now, or is deferred to onCreateOptionsMenu when the menu does not exist
        // yet.
        updateRefreshAction();
    }

    /**
     * Starts refresh progress by expanding the refresh item's action view; when the item is not
     * there yet, progressWanted defers it to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean showProgress = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            showProgress = true;
        }
        progressWanted = showProgress;
    }

    /**
     * Collapses the action view and drops any deferred progress request.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout when the base class signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the activity leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * On return from the background an expandable playlist is refreshed: re-expanded when the
     * manager's status is EXPANDED, or reloaded with an age limit when SAVED; any other status
     * leaves it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio501638_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, small enough for int arithmetic before
                // widening to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;    // 1 day max allowed age.
                loadPlaylist(maxAgeMillis);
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
     * Saves what onCreate restores: the pending lookup item, track-info dialog text and scroll,
     * refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // left out and onCreate defaults it to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Each start re-binds the audio service when neither bound nor binding, registers three local
     * receivers when absent and refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.r.n.b.musik.hip.hop.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the binding does not
            // depend on a prior start.
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The receivers use LocalBroadcastManager, so only in-process broadcasts reach them; the
        // null checks keep a second onStart from registering a receiver twice.
        if (playbackReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
            filter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls with what is known now; onServiceConnected redraws them once binding
        // completes.
        refreshControls();
    }

    /**
     * Ends the paused-time blink and leaves the current time visible, since the blink may have
     * stopped on its hidden phase.
     */
    private void hideTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the control bar with the service. While the service plays this playlist the seek bar
     * is enabled with its max set to the duration, times and title are filled and a one-second
     * tick is scheduled while playing; otherwise everything resets to zero and the no_track title.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(com.r.n.b.musik.hip.hop.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view reference was dropped or the
                    // status is empty or no_track, so other status text set by the receivers
                    // survives a redraw.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText = null;
                    // A position of -1 means unknown and shows as 0 and "0:00"; the duration below
                    // is treated the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    String durationText = null;
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // progressRunnable reschedules itself every second for as long as the
                        // service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while it plays this playlist; the time
                // label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(
                        "0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(
                        getString(R.string.no_track));
                hideTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Remembers the text in statusText, which is saved across recreation and checked by
     * refreshControls and the receivers.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and cached for later calls.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.r.n.b.musik.hip.hop.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Fields
    private String statusText;
    /**
     * Resource id of the app's label, -1 until onCreate reads it from AppLabels.
     */
    int appLabelId = -1;
    private Toast toast = null;

    ////
    // UI Handles
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    ////

    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators; equal to defaultIconColor until applyThemeColors
     * derives it from the toolbar theme.
     */
    private int activeIconColor = defaultIconColor;
    private TrackInfoLoader cacheConnectionHolder;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver playbackReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding covers the gap between
     * bindService and that callback, so binds are not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Feature switches for the context menu; each starts as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean titleBlinkVisible = false;
    /**
     * The playlist shown in the list; replaced by the manager's broadcasts, or by the service's
     * instance when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask infoTask;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, producing the blink used
     * while playback is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    /**
     * Row to play once the playlist and service are ready, from the launching intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from the first track; onCreate sets it to false and it is cleared after
     * use.
     */
    private boolean pendingAutoPlay;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
            IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is taken from the binder's serviceReference; later code checks
            // audioService before use.
            audioService =
                (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                // If the service is paused on this playlist, the time label starts blinking right
                // away.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState
                            playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Make sure the UI and the service use the same playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes ours; if the service already holds
                // the same playlist, this activity adopts the service's instance so both sides
                // share one object, and the adapter switches to it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested row follows the same stopped-or-paused-elsewhere rule as
                // refreshPlaylistView; a pendingAutoPlay request here plays the first track
                // without that check.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators show the saved modes from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Progress tick: copies the player position into the seek bar and time label and repeats every
     * second while playing; a position of -1 shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                "0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
            IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService =
                (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before loadIfNotFound receives this screen's own
            // cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadIfNotFound("Audio501638_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the holder together with the bound flag.
            cacheConnectionHolder = null;
        }
    };

    /**
     * Mirrors AudioService broadcasts in the control bar and list. A broadcast is ignored unless
     * the service is playing this activity's playlist, so playback started from another screen
     * leaves these views alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
                intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                // The STATE extra is the name of a PlaybackState constant; Preparing, Playing,
                // Paused and Stopped each update buttons, blink and time, and any state then
                // redraws the list.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    // While preparing, the buttons already show pause and the time restarts at
                    // "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;
                    case Paused:
                        // Paused starts the blinking current time; Preparing, Playing and Stopped
                        // stop it.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it may need looking up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.r.n.b.musik.hip.hop.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTitleBlink();
                        // A title other than no_track is blanked; no_track itself stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go straight to the seek bar and label.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormat.format(position));
                }
            } else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a new text while the service is stopped is blanked
                // unless the current title is already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !(statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
     * playlist that could not be loaded triggers expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated afterwards only
                // if it is bound and either has no playlist or holds the same playlist as the old
                // one; with no service bound this is false.
                boolean updatePlayer = audioService != null ? (
                        audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                // The manager publishes its result through a static current-playlist slot, not the
                // intent; when the slot is null nothing changes.
                Playlist loadedPlaylist = Audio501638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved again through the manager once the modes and current index have been
                    // applied.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState
                                    playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist to load, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = audioService != null ? (
                        audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist loadedPlaylist = Audio501638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops even when the manager had no playlist to publish.
                stopRefreshAction();
            } else if ("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI, by
                // stopping the refresh progress.
                String statusValue = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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
            // Nothing to do here.
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives ringtone results; neither action changes anything here.
         */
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

    /**
     * Reconciles cache entries with the playlist in the background and returns whether any entry
     * changed; onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (playlist != null && cacheService != null) {
                // Two separate conditions: prefetchAllowed decides whether cached files stay
                // pinned, queueFetch whether queued downloads start now.
                boolean prefetchAllowed = NetworkUtils.isCacheAvailable();
                boolean queueFetch = NetworkUtils.isAvailable();
                if (audioService != null) {
                    // Only items of the service's playlist can be its current item; for another
                    // playlist currentItem is AudioItem.empty().
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.containsEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A pinned entry is unpinned when prefetching is off or its file
                                // is gone; an unpinned DOWNLOADED entry is pinned if its file
                                // exists and prefetching is allowed, or reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(prefetchAllowed && hasCachedFile(cacheItem.fileName))) {
                                        cacheService.setPinned(url, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (prefetchAllowed && hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries download once the network is available, if
                                // downloadable and not live; PLAYING or STREAMING marks on
                                // anything other than the service's current item become STOPPED.
                                if (queueFetch &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while the
                            // service plays and PAUSED while paused; any other service state
                            // leaves its mark unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded-file reconciliation runs, by
                    // the same rules as above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (prefetchAllowed && hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (prefetchAllowed && hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed in the condition below; a cancelled task skips the redraw.
            Boolean refresh = (Boolean) result;
            if (!isCancelled()) {
                if (refresh && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.r.n.b.musik.hip.hop.R.layout.audio_main);
    }

    /**
     * Asks the manager to load Audio501638_playlist.json, passing the age limit under
     * MAX_AGE_MILLISECS; the outcome arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.action.LOAD",
                null, this,
                Audio501638_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501638_playlist.json");
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static slot, then starts a save to the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.r.n.b.musik.hip.hop.Audio501638.PlaylistManager.action.SAVE",
                null, this,
                Audio501638_PlaylistManager.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME",
                "Audio501638_playlist.json");
        // Set before startService so the slot already holds this playlist when the SAVE command is
        // handled.
        Audio501638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Derives two icon tints and applies them to the control bar. defaultIconColor is the accent,
     * or for -1 the toolbar theme's primary color; activeIconColor is computed from the theme with
     * getInactiveColor. Buttons and time labels take defaultIconColor, shuffle and repeat start in
     * activeIconColor until their update methods retint them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // No color given: take it from the toolbar theme.
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When no toolbar theme attribute resolves and no accent was given, defaultIconColor
            // keeps its previous value.
            if (attr != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attr));
                defaultIconColor = accentColor;
            }
        } else {
            defaultIconColor = accentColor;
        }
        activeIconColor = defaultIconColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            activeIconColor =
                    ThemeUtils.getInactiveColor(
                            ThemeUtils.obtainTheme(this, attr), defaultIconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(defaultIconColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultIconColor);
        }
    }

    /**
     * Sets up the screen: inflates the control bar, wires buttons and the list, restores dialog
     * and refresh state, reads autoplay from the launching intent, then builds or requests the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501638_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout; a failed inflation
        // hides it.
        ViewStub stub = (ViewStub) findViewById(com.r.n.b.musik.hip.hop.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.r.n.b.musik.hip.hop.R.layout.music_controls);
            // With -1 as inflated id, the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.r.n.b.musik.hip.hop.R.id.next);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        RecyclerView r = this.recyclerView;
        // The RecyclerView's own size does not depend on its contents, which lets it skip a
        // relayout when items change.
        r.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        r.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean trackInfoNeedsRetry = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a lookup that was pending, marks the track info as
            // needing a retry.
            trackInfoNeedsRetry = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoNeedsRetry = true;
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
                setTrackTitleText(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay row is read only on a fresh start, so a recreation does not restart
        // playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file, while a fixed one is built straight from resources and shown at once.
        if (!Audio501638_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio501638_track_types,
                    R.array.Audio501638_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is one day normally and 0 when track info is being restored.
                boolean refreshMetadata = !showingTrackInfo && !trackInfoNeedsRetry;
                long maxAgeInMilliseconds = refreshMetadata ?
                        86400000L : 0L;    // 1 day max allowed age.
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio501638/playlist_939981_647135_501638";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio501638_track_files,
                        R.array.Audio501638_track_titles,
                        R.array.Audio501638_track_descriptions,
                        R.array.Audio501638_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; the flags are
            // recomputed only on a fresh start since saved state already holds them, and refresh
            // progress shows if it is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio501638_track_types,
                                R.array.Audio501638_track_files);
            }
            if (Audio501638_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation is recorded once at creation.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the toolbar theme supply the icon color until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds, unregisters the receivers, stops the blink and
     * drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio501638_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // serviceBinding counts too, so a bind still in progress is undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // These views are looked up again when next needed.
        titleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps sound-type codes 1, 2 and 4 to their labels; any other code throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeId = -1;
        switch (type) {
            case 1:
                typeId = R.string.ringtone;
                break;
            case 2:
                typeId = R.string.notification_sound;
                break;
            case 4:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, its folder and the type code. Checks run in order: external storage mounted,
     * playlist present, valid item, not a live stream, and for ringtones a phone radio; each
     * failure shows its own toast.
     */
    private void setRingtoneOfType(int item, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                boolean hasAudioItem = playlist.isValidIndex(item);
                if (hasAudioItem) {
                    audioItem = playlist.getItem(item);
                }
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();
                    if (!isLive) {
                        boolean isTelephonyAllowed = true;
                        // Code 1 is the ringtone type, which is refused on a device without
                        // telephony.
                        if (!hasTelephony() && type == 1) {
                            isTelephonyAllowed = false;
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (isTelephonyAllowed) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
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
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Routes control-bar clicks: play, pause and stop go to the service; previous and next go to
     * the service when it plays this playlist and otherwise only move the local current index;
     * shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The playlist's current index is played; 0 when there is no playlist.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", position);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, skipping only moves this list's selection
            // and redraws it, without starting playback.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(
                                R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(
                                R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(
                                    R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(
                                    R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(
                                    R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
