package com.r.n.b.musik.hip.hop;

/** What a playlist manager last did with its playlist; kept by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, EXPANDED, FRESH, STALE, NOT_FOUND,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
