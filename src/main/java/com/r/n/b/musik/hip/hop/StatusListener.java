package com.r.n.b.musik.hip.hop;

/** Told by an AudioCacheMap whenever the status of one of its entries changes. */
public interface StatusListener {
    void onStatusChange(String key, CacheItem.CacheState status);
}
