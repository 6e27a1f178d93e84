package com.ixsalin.sholawat.swan.puanissa;

/**
 * A live stream's statistics, as its server's statistics page gives them (see MetadataFetchTask).
 * {@link #empty()} is the shared "no statistics" result, which the screens compare by identity.
 */
public class ResultData {
    private static final ResultData EMPTY = new ResultData("");

    /** Non-zero while the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private final String songTitle;

    ResultData(String songTitle) {
        this.songTitle = songTitle;
    }

    public static ResultData empty() {
        return EMPTY;
    }

    /** The song on the air; "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
