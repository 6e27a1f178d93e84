package com.ixsalin.sholawat.swan.puanissa;

/** One record of the download cache (see CacheStore). */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    String path = "";
    int progress;

    /** A new item that no store holds: not downloaded, status NONE, no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
