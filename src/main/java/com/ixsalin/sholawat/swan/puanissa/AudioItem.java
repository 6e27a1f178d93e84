package com.ixsalin.sholawat.swan.puanissa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. Its uri is an asset path relative to the playlist's folder, or an
 * http(s) address of a remote file, a live stream or a feed (see Playlist.PlaylistExpander).
 */
public class AudioItem implements Parcelable {

    /** The kind of a track; the screens' _track_types arrays hold these names in lower case. */
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, uri, artist, album, year;
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track": it matches no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded to the cache (a stream or feed cannot). */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: the same uri and title. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
