package com.r.n.b.musik.hip.hop;

/**
 * The tags read from an asset or a file by AssetMetadataTask and FileInfoTask. A tag that the
 * file does not have is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
