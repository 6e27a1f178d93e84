package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
        // Every list carries a play order, so a list that is loaded or expanded shuffles once its mode is SHUFFLE.
        shuffle();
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
        for (int i = 0; i < items.size() && i < playlist.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i)))
                return false;
        }
        return hasSameOrder(playlist);
    }

    /**
     * Builds a Playlist from a screen's four track arrays. A screen builds its fixed list with
     * PlaylistExpander(Context) and fromResources; a PlaylistManager expands a list on its worker
     * thread with PlaylistExpander(id, title) and addTracks. Each entry's type is a lower-case
     * AudioItem.TrackType name. Relative remote entries are resolved against
     * R.string.media_server_url. A "feed" entry is fetched over HTTP and its tracks take its place.
     * A feed is the JSON that a PlaylistLoader saves, its fields all optional but each track's uri:
     * {"title", "description", "album", "artist", "imageUrl", "tracks": [{"uri", "type", "title",
     * "description", "artist", "album", "year"}]}; a track's type defaults to "remote", its uri is
     * resolved against the feed's address, and the feed's fields fill those not set here.
     */
    public static class PlaylistExpander {
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String title, description, album, artist, imageUrl;
        private final String baseUrl;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started, running, cancelled, failed;

        public PlaylistExpander(Context context) {
            baseUrl = context.getString(R.string.media_server_url);
        }

        public PlaylistExpander(String id, String title) {
            this(AndromoApplication.getAppContext());
            path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            return addTracks(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US));
                    String uri = type == AudioItem.TrackType.ASSET ? files[i] : new URL(new URL(baseUrl), files[i]).toString();
                    if (type == AudioItem.TrackType.FEED)
                        expandFeed(uri);
                    else
                        items.add(new AudioItem(uri, titles[i], descriptions[i], type));
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                failed = !cancelled;
            }
            running = false;
            return this;
        }

        private void expandFeed(String address) throws IOException, JSONException {
            URL url = new URL(address);
            JSONObject feed = new JSONObject(readAll(url.openStream()));
            title = title != null ? title : feed.optString("title", null);
            description = description != null ? description : feed.optString("description", null);
            album = album != null ? album : feed.optString("album", null);
            artist = artist != null ? artist : feed.optString("artist", null);
            imageUrl = imageUrl != null ? imageUrl : feed.optString("imageUrl", null);
            readTracks(feed, url, items);
        }

        /** Null when a feed could not be fetched or read (bad JSON, a track type that is not known). */
        public Playlist build() {
            if (failed)
                return null;
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist(path, new ArrayList<>(items));
                playlist.title = title;
                playlist.description = description;
                playlist.album = album;
                playlist.artist = artist;
                playlist.imageUrl = imageUrl;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                return playlist;
            }
        }

        /** Stops the expansion after the track (or feed) at hand; the manager then drops its result. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a Playlist to a private file and reads it back: the feed's JSON (see PlaylistExpander)
     * with the list's id, timestamp, current index and modes beside it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded list's tracks were built or fetched. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            String text = readAll(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                List<AudioItem> tracks = new ArrayList<>();
                readTracks(json, null, tracks);
                synchronized (Playlist.class) {
                    playlist = new Playlist(json.optString("id", null), tracks);
                    playlist.title = json.optString("title", null);
                    playlist.description = json.optString("description", null);
                    playlist.album = json.optString("album", null);
                    playlist.artist = json.optString("artist", null);
                    playlist.imageUrl = json.optString("imageUrl", null);
                    playlist.timestamp = timestamp = json.getLong("timestamp");
                    playlist.setCurrentIndex(json.getInt("currentIndex"));
                    playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                }
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name().toLowerCase(Locale.US))
                            .put("title", item.title).put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("album", playlist.album)
                        .put("artist", playlist.artist).put("imageUrl", playlist.imageUrl)
                        .put("timestamp", playlist.timestamp).put("currentIndex", playlist.currentIndex)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        /** A CANCELLED state set meanwhile (by a manager's CANCEL) stays. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /** Adds a saved list's or a feed's tracks; a feed's relative uris are resolved against its address. */
    private static void readTracks(JSONObject json, URL feed, List<AudioItem> into) throws JSONException, IOException {
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.type = AudioItem.TrackType.valueOf(track.optString("type", "remote").toUpperCase(Locale.US));
            item.uri = feed != null ? new URL(feed, track.getString("uri")).toString() : track.getString("uri");
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            into.add(item);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; )
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
    }
}
