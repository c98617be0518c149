package com.r.n.b.musik.hip.hop;

/**
 * The type of the screens' cache-service slot; AudioCacheService implements it. It declares no
 * methods: the service's callers reach it through its own class.
 */
public interface TrackInfoLoader {
}
