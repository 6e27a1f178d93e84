package com.ixsalin.sholawat.swan.puanissa;

/** A track's tags, as AssetInfoTask and RemoteInfoTask read them; null where the file has none. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String trackNumber;
}
