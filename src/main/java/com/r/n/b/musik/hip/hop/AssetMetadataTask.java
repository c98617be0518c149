package com.r.n.b.musik.hip.hop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags (title, artist, album, year) through its AssetFileDescriptor and hands
 * them to the DialogCallback, or null when they cannot be read. The descriptor is closed after.
 */
public class AssetMetadataTask extends MetadataTask {
    private final DialogCallback callback;

    public AssetMetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            FileInfoTask.release(retriever);
            try {
                afd.close();
            }
            catch (java.io.IOException e) {
                // Nothing is left to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
