package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the repeat and shuffle modes and the state
 * of the player that plays it. Rows (and indexes) keep the list's order; under SHUFFLE, next and
 * previous follow a shuffled play order instead, so turning shuffle off restores the list's order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id, title, description, album, artist, imageUrl, folder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** When the tracks were built or fetched; a SAVE keeps it, so LOAD's age check sees the list's age. */
    long timestamp = System.currentTimeMillis();

    private final List<AudioItem> items;
    /** The play order under SHUFFLE: the item indexes, drawn anew by shuffle(). */
    private final int[] order;
    private int currentIndex = -1;

    /** The id is the screen's playlist path ("Audio270679/playlist_..."); its first segment names the asset folder. */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : null;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** True when one of the tracks is a feed, which a PlaylistManager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equalsIgnoreCase(types[i]))
                return true;
        }
        return false;
    }

    /**
     * Lists are built on the managers' worker threads under this class's lock; taking the lock
     * here makes all that they wrote visible to the caller before it compares lists.
     */
    public static synchronized void sync() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The item index at a position of the play order. */
    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The position of an item in the play order, -1 for none. */
    private int positionOf(int index) {
        for (int position = 0; isValidIndex(index) && position < order.length; position++) {
            if (itemAt(position) == index)
                return position;
        }
        return -1;
    }

    /**
     * The next track in play order. A track that ends (AUTOMATIC) repeats under ONE_TRACK. Past
     * the last track ALL_TRACKS starts again; otherwise an ended list has no current track and a
     * MANUAL step stays on the last one.
     */
    public void next(AdvanceType advanceType) {
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        int position = positionOf(currentIndex) + 1;
        if (position < items.size())
            currentIndex = itemAt(position);
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = itemAt(0);
        else if (advanceType == AdvanceType.AUTOMATIC)
            currentIndex = -1;
    }

    /** The previous track in play order; before the first, the last under ALL_TRACKS, else the first. */
    public void previous() {
        if (items.isEmpty())
            return;
        int position = positionOf(currentIndex) - 1;
        if (position >= 0)
            currentIndex = itemAt(position);
        else
            currentIndex = itemAt(repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
    }

    /** Draws a new play order for SHUFFLE; the list's order and the current track stay. */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int position = 0; position < order.length; position++) {
            if (!items.get(itemAt(position)).matches(other.items.get(other.itemAt(position))))
                return false;
        }
        return true;
    }

    /** The same list (the same id); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other))
            return false;
        Playlist playlist = (Playlist) other;
        for (int i = 0; i < items.size() && playlist.size() == size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i)))
                return false;
        }
        return playlist.size() == size() && hasSameOrder(playlist);
    }
}
