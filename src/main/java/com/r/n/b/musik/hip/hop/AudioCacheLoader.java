/*
 * Handles one intent at a time on the IntentService worker thread. It turns the FILENAME extra
 * into a cache map registered in AudioCacheService and reports the outcome of each non-null
 * intent, echoing the filename and the MERGE_AND_DELETE flag so the receiver knows which map the
 * result is about.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME written by AudioCacheSaver and registers the map in
 * AudioCacheService under that name; answers LOADED, FILE_NOT_FOUND, CANCELLED (no name) or ERROR
 * as local broadcasts, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.FILENAME");
        String result = "LOADED";
        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // readFrom also turns bad JSON or an unknown state name into an IOException,
                    // so all of these become ERROR and no map is registered.
                    AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        // The result word ends the action, e.g. ...AudioCacheLoader.broadcast.FILE_NOT_FOUND;
        // MERGE_AND_DELETE is only passed through, as false when the request lacks it.
        Intent i = new Intent("com.r.n.b.musik.hip.hop.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.r.n.b.musik.hip.hop.extra.FILENAME", filename);
        i.putExtra("com.r.n.b.musik.hip.hop.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.r.n.b.musik.hip.hop.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
