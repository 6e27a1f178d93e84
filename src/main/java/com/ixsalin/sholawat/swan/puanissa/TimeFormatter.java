package com.ixsalin.sholawat.swan.puanissa;

import java.util.Locale;

/** Playback times as minutes and seconds, e.g. "0:00" or "12:05". */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
