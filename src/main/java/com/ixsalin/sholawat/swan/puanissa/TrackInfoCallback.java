package com.ixsalin.sholawat.swan.puanissa;

/**
 * Answers a tag read (AssetInfoTask, RemoteInfoTask) on the main thread: the tags, or null when the
 * file could not be read. A cancelled task does not answer.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
