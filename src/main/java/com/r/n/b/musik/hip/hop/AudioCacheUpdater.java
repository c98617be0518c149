/*
 * Applies one cache-file update per intent, on the IntentService worker thread, while running as a
 * foreground service. It changes the live map AudioCacheService holds under the file's name when
 * there is one; otherwise it reads the file, or starts an empty map if the file does not exist. In
 * every case the map is then written back to the file, and the result is broadcast.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded, with the file at PATH, in the cache file
 * AUDIO_CACHE_FILENAME (and in its map, when AudioCacheService holds one), then answers SAVED,
 * CANCELLED (something missing) or ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.r.n.b.musik.hip.hop.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and a null intent are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.KEY");
        String path = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.PATH");
        String result = "SAVED";
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }
                // Only the file's name is stored, because getPath joins it to the cache directory.
                // If the key had a different file that still exists, setFilename deletes it in the
                // background.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // setStatus notifies the map's statusListener only when the state actually
                // changes, and a map read from the file has no listener.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(file);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.r.n.b.musik.hip.hop.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so the receiver gets KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
