package com.r.n.b.musik.hip.hop;

/**
 * One entry of the audio cache: the state of a track's download, the name of its file in the
 * cache directory, whether the file is kept (pinned) and the download progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, PAUSED, STOPPED, STREAMING
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean pinned;
    public int progress;

    /** An item with no file, not pinned, in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
