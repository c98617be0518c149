package com.r.n.b.musik.hip.hop;

/** How the player reaches its tracks; its ordinal travels as the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
