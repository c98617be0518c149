package com.r.n.b.musik.hip.hop;

/**
 * Receives the result of AssetMetadataTask and FileInfoTask on the main thread: the track's tags,
 * or null when they could not be read.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
