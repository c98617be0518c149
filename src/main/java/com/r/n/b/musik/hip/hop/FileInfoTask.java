/*
 * Runs MediaMetadataRetriever on the AsyncTask background thread to read four tags, then delivers
 * them on the main thread through onPostExecute. Any RuntimeException while opening or reading the
 * source yields null instead of a TrackInfo, and the retriever is released in every case.
 */
package com.r.n.b.musik.hip.hop;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a file, given by its path or its http(s) URL, and
 * hands them to the DialogCallback, or null when they cannot be read.
 */
public class FileInfoTask extends MetadataTask {
    private final DialogCallback callback;

    public FileInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String url = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An http(s) URL goes to the overload that takes request headers, here none; every
            // other string is opened as a file path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // callback must not be null; result is either null or the TrackInfo built by readTags.
        callback.onTrackInfo((TrackInfo) result);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the file lacks, so any of the four fields can be
        // null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            // Already released.
        }
    }
}
