/*
 * Runs an Android service that holds the current audio cache map, starts downloads into it and
 * persists it. It hands the work to separate downloader, saver, loader and updater services, then
 * reacts to their local broadcasts through four inner receivers. Requests arrive as start commands
 * or bound public calls; results update the map, the set of in-flight keys and a foreground
 * counter, and are re-announced as AudioCache broadcasts. Maps are shared by filename through a
 * static registry. Change and save timestamps decide when the map must be written, and the service
 * stays in the foreground while a download it started is unfinished.
 */
package com.r.n.b.musik.hip.hop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache.
 *
 * Downloading is delegated to FileDownloader,
 * saving to AudioCacheSaver, loading to AudioCacheLoader.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Reacts to the saver's outcome only for the file named in savingFile; outcomes for any other
     * filename are ignored. Each of the three outcomes clears savingFile, so startSaver accepts
     * that name again, and then starts a load queued in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.r.n.b.musik.hip.hop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Records the time the save began, not the current time. Example: a save
                    // starts at 100 ms, a status change sets lastChangeTime to 105, and the save
                    // ends at 110; lastSaveTime becomes 100, so hasUnsavedChanges still reports
                    // true and the later change is written next time.
                    lastSaveTime = saveStartTime;

                    Intent i = new Intent();
                    i.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.r.n.b.musik.hip.hop.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);

                    savingFile = "";
                    // A queued load waits until the save has ended. startLoader clears pendingFile
                    // itself when the names match, but it returns early if loadingFile already
                    // equals the name, so the explicit reset is still needed.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is left unchanged here, so changes stay marked as unsaved and
                    // the next saveIfChanged writes them again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime as it was, so the map still counts as
                    // changed.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which receives downloads that were started for a
     * cache file other than the current one (see the forwarding in the DOWNLOADED branch below).
     * Only SAVED broadcasts to listeners; all three outcomes release the key's tracking and
     * foreground count if the key is still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.PATH");
                    // Start any pending autoplay.
                    boolean autoPlay = intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent arrives among the extras that were copied from
                    // the downloader's broadcast; a cancelled PendingIntent is skipped silently.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }
                    // Stop tracking the key and release the foreground state
                    // once no downloads remain.
                    if (isDownloading(key)) {
                        // The counter is decremented only for keys still tracked here, so a key
                        // already released by the downloader's own DOWNLOADED broadcast is not
                        // counted twice.
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                // The set is dropped when it becomes empty; isDownloading treats
                                // null as an empty set.
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example: two downloads in flight give activeDownloads 2; the first
                        // finish leaves 1 and the notification stays; the second reaches 0, which
                        // writes unsaved changes and removes the foreground notification. Clamping
                        // at 0 keeps an extra decrement from driving the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer tracked was released earlier, so listeners are
                        // told but the counter is untouched.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // Cancellation sends no broadcast from here; it only releases the
                        // foreground count.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. Every branch needs a
     * non-empty FROM_URI key. Apart from the forwarding to the updater, an event is applied only
     * when the download was started for the current file or when the current map already holds the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.AUDIO_CACHE_FILENAME");
            // cacheFilename is the cache file that was current when the download started
            // (startDownload and cancelDownload send currentFile). Events for other cache files
            // are handled here only if the key also exists in the current map.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI");
                // Events for unknown keys from another cache file are dropped before any state
                // changes.
                if(key == null || key.length() <= 0 || !(isCurrent || cache.contains(key))) {
                    return;
                }
                String destination = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH");
                // The status change goes through statusCallback, which marks the map changed and
                // broadcasts STATUS_CHANGE.
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // The key may already be tracked by startDownload; the set ignores the duplicate,
                // so it is still counted once.
                trackDownload(key);

                Intent i = new Intent();
                i.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", key);
                i.putExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH", destination);
                broadcastManager.sendBroadcast(i);
            }
            if ("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Both this block and the forwarding block below can run for one event: a download
                // from another cache file whose key also exists in the current map updates both.
                if((isCurrent || cache.contains(key))) {
                    String destination = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH");
                    cache.setDownloaded(key, true);
                    // setDownloaded records the file as present, and the status change marks the
                    // map changed for the next save.
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    // Start any pending autoplay.
                    boolean autoPlay = intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    // Computed before the key is removed from downloadingFiles, because
                    // isDownloading would answer false afterwards. A current-file event releases
                    // even an untracked key, which matches the single increment in startDownload.
                    boolean shouldRelease = isCurrent || isDownloading(key);
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    // Listeners receive the destination reported by the downloader, not a path
                    // read back from the map.
                    broadcastDownloaded(key, destination);
                    if (shouldRelease) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if(!isCurrent) {
                    // The download belongs to another cache file: let the updater store it there.
                    String destination = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH");
                    if (cacheFilename != null && cacheFilename.length() > 0
                            && key != null && key.length() > 0
                            && destination != null && destination.length() > 0) {
                        // The updater is addressed by component and receives every extra of the
                        // downloader's broadcast, including AUTOPLAY and AUTOPLAY_INTENT. The
                        // filename, key and path are put last, so they override copied values with
                        // the same names.
                        Intent i = new Intent("com.r.n.b.musik.hip.hop.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.r.n.b.musik.hip.hop.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        i.putExtra("com.r.n.b.musik.hip.hop.extra.KEY", key);
                        i.putExtra("com.r.n.b.musik.hip.hop.extra.PATH", destination);
                        // startForegroundService lets the updater start from the background on
                        // Android 8 and later, where the started service must itself call
                        // startForeground soon after.
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI");
                if(key == null || key.length() <= 0 || !(isCurrent || cache.contains(key))) {
                    return;
                }
                // Missing byte counts default to 0.
                long progressBytes = intent.getLongExtra("com.r.n.b.musik.hip.hop.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.r.n.b.musik.hip.hop.extra.TOTAL_BYTES", 0);
                String destination = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH");
                if(destination == null) {
                    destination = "";
                } else {
                    // Only the last path segment is shown. Example: "/data/files/audio/track.mp3"
                    // becomes "track.mp3"; "C:\cache\a.mp3" has no forward slash, so the backslash
                    // search gives "a.mp3"; a name with neither separator is kept whole.
                    int sepc = destination.lastIndexOf('/');
                    if(sepc < 0) {
                        sepc = destination.lastIndexOf('\\');
                    }
                    if(sepc >= 0) {
                        destination = destination.substring(sepc + 1);
                    }
                }
                // The shared builder is reused, so each update overwrites the text and progress of
                // the single notification whose id is also used by startForeground. Both byte
                // counts are narrowed to int for the progress bar.
                Notification notification = createNotificationBuilder()
                        .setContentText(destination)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI");
                if(key == null || key.length() <= 0 || !(isCurrent || cache.contains(key))) {
                    return;
                }
                // The CANCELLED status is recorded for any accepted key; the foreground count is
                // released only for a current-file event or a tracked key.
                cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                if (isCurrent || isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI");
                if(key == null || key.length() <= 0 || !(isCurrent || cache.contains(key))) {
                    return;
                }
                cache.setStatus(key, CacheItem.CacheState.ERROR);

                String error = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
                if(error != null && error.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The downloader's message goes into the FILE extra of the error broadcast;
                    // without a message, broadcastError sends an empty FILE instead.
                    i.putExtra("com.r.n.b.musik.hip.hop.extra.FILE", error);
                    broadcastManager.sendBroadcast(i);
                } else {
                    broadcastError();
                }

                // Same release rule as for cancellation, so one decrement matches each download
                // that startDownload counted.
                if (isCurrent || isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a plain load of the file named in loadingFile, and a
     * merge-and-delete load started by loadIfNotFound. The second mode carries MERGE_AND_DELETE
     * and never sets loadingFile, so its results are matched only by that flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean merged = false;
                        // Nothing happens unless the loaded file differs from currentFile and a
                        // map is registered under its name in cacheMaps; in that case no LOADED
                        // broadcast is sent either.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                // Merge the current cache into the loaded one, switch to it
                                // and delete the loaded file.
                                cache.deleteListener = cacheDeleteListener;
                                cache.statusListener = statusCallback;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // The merged map is registered under the current filename, so the
                                // next save writes it to the current file.
                                putCache(currentFile, AudioCacheService.this.cache);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    // The old file is deleted asynchronously and the result is
                                    // discarded; the notfound_ flag written next stops
                                    // loadIfNotFound from loading this filename again, even if the
                                    // file remains.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is ignored.
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Removing the old name from the registry means getCache no
                                    // longer returns the merged map under that name.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping lastChangeTime makes hasUnsavedChanges true, so the merged
                            // content is written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With save set to true, switchCache merges the map in use into the one
                        // registered for this filename when they differ, then makes that map
                        // current.
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared only after switchCache, so a startLoader call
                        // that switchCache makes for this same filename is still skipped as a
                        // duplicate.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // A load that finishes for a file that is no longer current only clears
                        // loadingFile; its result is not applied.
                        loadingFile = "";
                    }
                }
            } else if ("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode a missing file is remembered in preferences, so
                // loadIfNotFound skips it from then on; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete loads stay silent and leave the file unmarked, so
                // loadIfNotFound may request it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * The receivers are created and registered in onCreate and unregistered in onDestroy; a null
     * field means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local broadcasts are delivered only within the app's own process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Registry of maps keyed by cache filename, shared by every instance and reachable from other
     * classes through putCache and getCache. It is created by the first putCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Downloads started by startDownload and not yet reported as finished, cancelled or failed;
     * while this is above zero the service keeps its foreground notification.
     */
    private int activeDownloads;

    /**
     * All three hold System.currentTimeMillis() values: the last change to the map, the start time
     * of the last completed save, and the start time of the save in progress. hasUnsavedChanges
     * compares the first two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Filename of the map in use; it stays empty until switchCache names one, and saves, loads and
     * downloads fall back to it.
     */
    private String currentFile = "";
    /**
     * savingFile and loadingFile name the save and load in progress and block a second request for
     * the same file. Both start as null and are set to empty in onCreate.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Names a load to start once the running save has ended.
     */
    private String pendingFile = "";

    /**
     * Keys tracked as in flight; null rather than empty when there are none.
     */
    private Set<String> downloadingFiles;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private StatusListener statusListener;

    /**
     * Called by the map after it deletes a file itself: success announces DELETED, failure sends
     * an error with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced in onCreate if it is null or the shared EMPTY map, and set to null in onDestroy;
     * the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);

    /**
     * Each status change marks the map as changed, so the next saveIfChanged writes it. It then
     * broadcasts STATUS_CHANGE with the state name and key, and forwards the change to
     * statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.r.n.b.musik.hip.hop.extra.STATUS", status.name());
            i.putExtra("com.r.n.b.musik.hip.hop.extra.FILE", key);
            broadcastManager.sendBroadcast(i);
            if(statusListener != null) {
                statusListener.onStatusChange(key, status);
            }
        }
    };

    /**
     * Empty names are ignored. A null map removes the entry instead, which also keeps null out of
     * the ConcurrentHashMap, since that map rejects null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if(cacheMaps != null) {
            if(cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before the first putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename == null || filename.length() <= 0) {
            return null;
        }
        if(cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on, and this one must exist before any
        // notification is posted to it. It uses low importance, is hidden on the lock screen, and
        // shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally supplies a map, so this only replaces null or the EMPTY
        // placeholder.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheDeleteListener);
        }
        // Attaching statusCallback is what makes status changes count toward saves and be
        // broadcast.
        cache.statusListener = statusCallback;

        // Each filter requires CATEGORY_DEFAULT, so a broadcast is matched only if it carries that
        // category along with one of the listed actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.r.n.b.musik.hip.hop.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.r.n.b.musik.hip.hop.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Until this point savingFile is null; from here on it is empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.r.n.b.musik.hip.hop.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.r.n.b.musik.hip.hop.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.r.n.b.musik.hip.hop.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are written while currentFile is still set, before the listeners are
        // detached.
        saveIfChanged();
        // The map may stay in the static registry after the service is gone, so its listeners are
        // detached to stop it calling into the destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing, and an unknown action is ignored. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it unless
        // new start requests arrive.
        String action = intent.getAction();
        if (action.equals("com.r.n.b.musik.hip.hop.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.r.n.b.musik.hip.hop.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
            // An empty filename falls back to currentFile; if both are empty, startSaver ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the start of
            // the last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.r.n.b.musik.hip.hop.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // As with saving, an empty name on both sides makes startLoader return without effect.
            startLoader(filename);
        } else if (action.equals("com.r.n.b.musik.hip.hop.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD")) {
            // Missing extras default to false and null; a missing key makes startDownload return
            // false.
            startDownload(intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI"),
                    intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Saves to currentFile only; with no current file, startSaver returns without saving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Returns true if cached info has changed since the last time it was saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * If no map is registered for filename, an empty one is created, registered, made current and
     * handed to the loader to fill; the loader's LOADED broadcast for the current file later
     * re-enters this method. Otherwise the registered map takes over this service's listeners.
     * When save is true and it differs from the old map, the old map is merged into it before it
     * becomes current. currentFile changes in both cases.
     */
    private void switchCache(String filename, boolean save) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(cacheDeleteListener);
            cache.statusListener = statusCallback;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = statusCallback;
            if (save && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Refuses an empty name, a null map, or a file whose save is already running.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the filename before the saver starts, because the saver's
        // intent carries only the filename.
        putCache(filename, cache);
        i.putExtra("com.r.n.b.musik.hip.hop.extra.FILENAME", filename);
        savingFile = filename;
        // The time is taken before the service starts, so any change after this point is newer and
        // still counts as unsaved after the save completes.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, i);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    final void startLoader(String filename) {
        // Duplicates are detected through loadingFile; the loader's intent carries only the
        // filename.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.r.n.b.musik.hip.hop.extra.FILENAME", filename);
        loadingFile = filename;
        startService(i);
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Loads another cache file in merge-and-delete mode, so its entries end up in the current map
     * and the file is removed. Files flagged notfound_ in preferences and the current file are
     * skipped. loadingFile is not set, so repeated calls are not deduplicated.
     */
    public final void loadIfNotFound(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_"
                        + filename, false);
            }
        }
        if (markedNotFound || filename.equals(currentFile)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.r.n.b.musik.hip.hop.extra.FILENAME", filename);
        i.putExtra("com.r.n.b.musik.hip.hop.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * The flag is written asynchronously by apply(); the key is "notfound_" followed by the
     * filename, the same key that loadIfNotFound reads.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The builder is created once and shared. Every setContentText and setProgress call changes
     * it, which is why startDownload resets the text to empty before building its foreground
     * notification.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; ArraySet ignores a key that is already present.
     */
    private void trackDownload(String key) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(key);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", key);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", key);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE means the error names no particular file.
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.r.n.b.musik.hip.hop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching from one named file to another first registers and saves the old map under its own
     * name, then switches without merging. When no file is current yet, the unnamed map in use is
     * merged into the target instead. Example: currentFile "a" and selectCache("b") run
     * putCache("a"), saveCache("a"), then switchCache("b", false). With a null map, switchCache
     * runs directly.
     */
    public final void selectCache(String filename) {
        if(filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFile, cache);
                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the downloader's CANCELLED broadcast
     * then releases the tracking. currentFile is sent so the receiver recognizes the event as
     * belonging to the current map.
     */
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getStatus(key);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.r.n.b.musik.hip.hop.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", key);
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    final boolean isDownloading(String key) {
        return downloadingFiles != null && key != null && downloadingFiles.contains(key);
    }

    /**
     * Returns true when the key is already in flight, already cached with its file present, or
     * newly started; it returns false when the map is null, the key is empty or the network is
     * unavailable.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                    PendingIntent autoplayIntent) {
        // An in-flight key returns early, so activeDownloads is not increased a second time for
        // it.
        if (isDownloading(key)) {
            return true;
        }
        if (cache != null
                && key != null && key.length() > 0) {
            // A cached entry whose file has disappeared falls through and is downloaded again.
            if(!overwrite && cache.isCached(key)) {
                String path = cache.getPath(key);
                if(new File(path).exists()) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.r.n.b.musik.hip.hop.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", key);
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without network, nothing changes and false is returned.
            if (NetworkUtils.isAvailable()) {
                Notification notification = createNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a started download enters the foreground. The matching decrement comes
                // from the DOWNLOADED, CANCELLED or ERROR broadcasts for the key.
                activeDownloads++;
                // The increment happens before startForeground, and each increment is matched by
                // one decrement in the receivers.
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                // The directory is created before the downloader needs to write into it.
                new File(cache.getDirectory()).mkdirs();
                // A new filename is generated and stored first, so getPath below returns the new
                // destination.
                String tempFile = cache.createFilename(key);
                cache.setFilename(key, tempFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", key);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", autoplay);
                // currentFile travels with the request and comes back as AUDIO_CACHE_FILENAME,
                // which the receiver uses to decide whether the result belongs to the map that is
                // then current.
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.r.n.b.musik.hip.hop.extra.OVERWRITE", overwrite);
                // Tells the downloader to reject responses of type text/html.
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.r.n.b.musik.hip.hop.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);
                // Tracking the key is what lets a repeated request return early from the check at
                // the top.
                trackDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the map is null, the key is empty, the network is unavailable, or the key
     * is not cached. An existing file is deleted asynchronously and the map is updated only in the
     * callback. A missing file just marks the entry as not downloaded and READY, without a DELETED
     * broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0
                || !NetworkUtils.isAvailable()
                || !cache.isCached(key)) {
            return false;
        }
        final String path = cache.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
                return true;
            } else {
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
                return true;
            }
        }
        return true;
    }

    /**
     * Returns the cache item corresponding to a key,
     * or an empty cache item if there is no cache.
     */
    public final CacheItem getCacheItem(String key) {
        if(cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns true if the cache has an entry for the key.
     */
    public final boolean containsEntry(String key) {
        if(cache != null) {
            return cache.contains(key);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the file is downloaded.
     */
    public final boolean isCached(String key) {
        if(cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Returns the download path for a key,
     * or an empty string if there is no cache.
     */
    public final String getCachePath(String key) {
        if(cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Starts a download without overwrite or autoplay, so a key whose file is already present only
     * reports ALREADY_IN_CACHE.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * This and the setters below do nothing while the map is null, which is the case after
     * onDestroy.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Pinning is stored as the map's downloaded flag.
     */
    public final void setPinned(String key, boolean pinned) {
        if(cache != null) {
            cache.setDownloaded(key, pinned);
        }
    }
}
