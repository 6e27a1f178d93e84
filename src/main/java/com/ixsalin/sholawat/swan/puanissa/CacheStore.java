package com.ixsalin.sholawat.swan.puanissa;

/**
 * The download cache's records, keyed by the URL that each file comes from: where the file lies,
 * whether it is downloaded, its status and its playback progress. AudioCacheMap holds them, and
 * AudioCacheService hands them on to its clients.
 */
public interface CacheStore {

    /** Told of every status that is set on an item. */
    interface StatusListener {
        void onStatusChanged(String fromUrl, CacheItem.CacheStatus newStatus);
    }

    /** The item of that URL, or an empty one when the store has none. */
    CacheItem getItem(String fromUrl);

    boolean contains(String fromUrl);

    /** True when the store has the URL and its file is downloaded. */
    boolean isCached(String fromUrl);

    CacheItem.CacheStatus getStatus(String fromUrl);

    String getPath(String fromUrl);

    String getFileName(String fromUrl);

    void setProgress(String fromUrl, int progress);

    void setItemProgress(String fromUrl, int progress, CacheItem.CacheStatus status);

    void setDownloaded(String fromUrl, boolean downloaded);

    /** Creates the item when the store has none, and tells the listener. */
    void setStatus(String fromUrl, CacheItem.CacheStatus status);

    /** The directory that holds the downloaded files. */
    String getCachePath();

    /** The path in the cache directory for the file of that URL. */
    String generatePath(String fromUrl);

    /** Creates the item when the store has none. */
    void setPath(String fromUrl, String path);

    void setListener(CacheStore.StatusListener listener);
}
