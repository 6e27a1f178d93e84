/*
 * Keeps one CacheItem per source URL in a concurrent map. Setters create the record on first write
 * through entry(), while getters fall back to CacheItem.empty() and add nothing. Only status
 * changes reach the listener. toJson and fromJson define the one stored form, an object keyed by
 * URL holding path, downloaded, status and progress. writeToParcel and CREATOR carry the whole map
 * as that single JSON string.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's records in memory (see CacheStore). It travels between AudioCacheService,
 * AudioCacheSaver and AudioCacheLoader as a Parcelable, and is kept in its file as JSON; its
 * status listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // The screens' cache tasks read and write it from a background thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Called only from setStatus; while it is null, status changes notify no one.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter and by fromJson. A write to an unknown URL therefore adds
     * a record with CacheItem's default values.
     */
    private CacheItem entry(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUrl, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUrl) {
        // Unlike entry, a miss returns CacheItem.empty() and leaves the map unchanged, so contains
        // stays false after any number of reads.
        CacheItem item = items.get(fromUrl);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUrl) {
        return items.containsKey(fromUrl);
    }

    @Override
    public boolean isCached(String fromUrl) {
        return getItem(fromUrl).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUrl) {
        return getItem(fromUrl).status;
    }

    @Override
    public String getPath(String fromUrl) {
        return getItem(fromUrl).path;
    }

    @Override
    public String getFileName(String fromUrl) {
        // Keeps only the last name element of the stored path: a path of
        // /cache/audio/1a2b_song.mp3 gives 1a2b_song.mp3.
        return new File(getPath(fromUrl)).getName();
    }

    @Override
    public void setProgress(String fromUrl, int progress) {
        entry(fromUrl).progress = progress;
    }

    @Override
    public void setItemProgress(String fromUrl, int progress, CacheItem.CacheStatus status) {
        // Progress is set before status, so a listener called from setStatus already sees the new
        // progress.
        setProgress(fromUrl, progress);
        setStatus(fromUrl, status);
    }

    @Override
    public void setDownloaded(String fromUrl, boolean downloaded) {
        entry(fromUrl).downloaded = downloaded;
    }

    @Override
    public void setStatus(String fromUrl, CacheItem.CacheStatus status) {
        // The record is updated before the listener runs, so a listener that reads this map back
        // sees the new status.
        entry(fromUrl).status = status;
        if (listener != null)
            listener.onStatusChanged(fromUrl, status);
    }

    @Override
    public String getCachePath() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    /**
     * The same URL always gets the same path, so that a file can be found from its URL alone.
     */
    @Override
    public String generatePath(String fromUrl) {
        // Integer.toHexString prints a negative hash in its unsigned eight-digit form, so no minus
        // sign enters the name. A URL ending in /a/song.mp3 gives a name of the form
        // hash_song.mp3.
        String name = Integer.toHexString(fromUrl.hashCode()) + "_" + Uri.parse(fromUrl).getLastPathSegment();
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public void setPath(String fromUrl, String path) {
        entry(fromUrl).path = path;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // Status is stored by enum name and read back with valueOf. Renaming a CacheStatus
            // constant therefore stops older files from loading.
            json.put(e.getKey(), new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            // A missing field or a value that is not an object throws JSONException, and one bad
            // record fails the whole load.
            JSONObject fields = json.getJSONObject(url);
            CacheItem item = map.entry(url);
            item.path = fields.getString("path");
            item.downloaded = fields.getBoolean("downloaded");
            item.status = CacheItem.CacheStatus.valueOf(fields.getString("status"));
            item.progress = fields.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map goes into the parcel as one string. JSONException is rethrown
            // unchecked because writeToParcel cannot declare it.
            out.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the single string that writeToParcel wrote.
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
