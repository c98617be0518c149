package com.r.n.b.musik.hip.hop;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries, by key (the track's URI): file name in the cache directory, status,
 * progress and the downloaded (pinned) flag. Status changes go to statusListener; a file that the
 * map itself drops (an entry given a new file name) is deleted and reported to deleteListener.
 * Saved and loaded as JSON by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** A shared map that stands for "no cache"; the service never attaches listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public FileDeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> entries = new HashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The cache directory: "audio_cache" in the app's files directory, or "" with no app. */
    static String cacheDirectory() {
        Context context = NetworkUtils.getContext();
        return context == null ? "" : new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return cacheDirectory();
    }

    /** Copies every entry of other into this map; other's entry wins where both have the key. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            entries.putAll(copies);
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && entries.containsKey(key);
    }

    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if (key == null || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != status;
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key == null ? null : entries.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            entry(key).pinned = downloaded;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    /** True when the key's file is marked downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key == null ? null : entries.get(key);
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /** The full path of the key's file, or "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = key == null ? null : entries.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /** A copy of the key's entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : entries.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** A new file name for the key, not used by any file in the cache directory. */
    public String createFilename(String key) {
        String name = key == null ? "" : key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        String base = Integer.toHexString(key == null ? 0 : key.hashCode()) + "_" + System.currentTimeMillis();
        String filename = base + extension;
        for (int n = 1; new File(getDirectory(), filename).exists(); n++) {
            filename = base + "_" + n + extension;
        }
        return filename;
    }

    /** Gives the key a new file name; its old file, if another one exists, is deleted. */
    public void setFilename(final String key, String filename) {
        if (key == null) {
            return;
        }
        String old;
        synchronized (this) {
            CacheItem item = entry(key);
            old = item.fileName;
            item.fileName = filename == null ? "" : filename;
        }
        if (old.length() > 0 && !old.equals(filename)) {
            final String path = new File(getDirectory(), old).getAbsolutePath();
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        FileDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Writes the entries as JSON to file, through a temporary file. */
    void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                    CacheItem item = e.getValue();
                    json.put(e.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("fileName", item.fileName)
                            .put("pinned", item.pinned)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    /** Reads a map written by writeTo. */
    static AudioCacheMap readFrom(File file) throws IOException {
        String text = Playlist.readAll(new FileInputStream(file));
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.fileName = o.optString("fileName", "");
                item.pinned = o.optBoolean("pinned");
                item.progress = o.optInt("progress");
                map.entries.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
