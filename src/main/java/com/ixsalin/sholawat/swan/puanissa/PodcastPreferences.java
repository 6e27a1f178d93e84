package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;

/** The player settings of the audio screens. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player type: tracks are streamed. */
    public static PlayerStreamType getPlayerType(Context context) {
        return PlayerStreamType.STREAM;
    }
}
