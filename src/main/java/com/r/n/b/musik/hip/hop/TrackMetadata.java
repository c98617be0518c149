package com.r.n.b.musik.hip.hop;

/**
 * A live stream's status as its server's status page gives it: online status (non-zero when the
 * stream is up), listener counts, bitrate and the song now playing. empty() is the one shared
 * instance that the screens compare by reference for "no metadata".
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
