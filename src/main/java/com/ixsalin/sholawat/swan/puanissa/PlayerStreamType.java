package com.ixsalin.sholawat.swan.puanissa;

/** How the player gets a track: streamed from its address. */
public enum PlayerStreamType {
    STREAM
}
