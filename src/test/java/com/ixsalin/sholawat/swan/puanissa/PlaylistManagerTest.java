/*
 * Drives the three screens' playlist manager services with Robolectric ServiceControllers. Each
 * intent is shaped like a screen's startService call, and the test reads back what the service
 * broadcasts. A receiver registered before each test collects every broadcast from the three
 * managers into one list, in arrival order. The managers reply asynchronously, so start notes the
 * list's size and then waits for it to grow. The current playlist and status are read through the
 * managers' static accessors. The expand tests use MediaServer, a local HTTP server, to serve
 * feeds, and stopServer shuts it down after each test.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The PlaylistManagers' LOAD, SAVE, EXPAND and CANCEL, started as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry no screen name and are shared by all three managers, while actions and
     * broadcasts are prefixed with the screen.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same application, typed as ContextWrapper because getStatus and isLoadingOrExpanding
     * take one.
     */
    private final ContextWrapper wrapper = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty and index 0 is always
     * the first reply of the current test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Incremented before each startCommand, so every command gets a distinct start id as it would
     * from the system.
     */
    private int startId;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Three screens times five broadcast names gives fifteen actions in a single filter.
        for (String screen : new String[] {"Audio270679", "Audio270687", "Audio270694"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
                filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Not exported, so only broadcasts from inside the app reach the collector.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Starts the manager with an action, as a screen's startService does, and waits for its next broadcast. */
    private Intent start(ServiceController<? extends Service> manager, String screen, String action, Object... extras) throws InterruptedException {
        // Counting before the command makes next return this command's first reply rather than an
        // earlier one still in the list.
        int before = broadcasts.size();
        manager.withIntent(intent(screen, action, extras)).startCommand(0, ++startId);
        // No reply is awaited for CANCEL; the cancelled work's own broadcast is read afterward.
        return action.equals("CANCEL") ? null : next(before);
    }

    private static Intent intent(String screen, String action, Object... extras) {
        Intent intent = new Intent(PACKAGE + screen + ".PlaylistManager.action." + action);
        // Extras come as name/value pairs, so the array length must be even. Integer, Long and
        // Boolean values keep their type, and anything else is cast to String. For example,
        // ("MAX_AGE_MILLISECS", 10L) becomes a long extra.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer)
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Long)
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean)
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        return intent;
    }

    private Intent next(int index) throws InterruptedException {
        // Blocks in StartApp.await until the list holds more than index entries, then returns the
        // entry at index.
        StartApp.await(() -> broadcasts.size() > index);
        return broadcasts.get(index);
    }

    private static String name(Intent broadcast) {
        // Returns the action's last segment and the STATUS extra. For example, a
        // PLAYLIST_NOT_LOADED action with status STALE gives "PLAYLIST_NOT_LOADED STALE", and a
        // missing status prints as "null".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + " "
                + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Object[] arrays(String screen) {
        // Array ids are looked up by full resource name because the screen varies. For Audio270687
        // the files name is "<package>:array/Audio270687_track_files", and getIdentifier returns 0
        // if no such array exists.
        String prefix = context.getPackageName() + ":array/" + screen + "_track_";
        return new Object[] {"FILES_RES_ID", context.getResources().getIdentifier(prefix + "files", null, null),
                "TITLES_RES_ID", context.getResources().getIdentifier(prefix + "titles", null, null),
                "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(prefix + "descriptions", null, null),
                "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(prefix + "types", null, null),
                "FILENAME", screen + "_playlist.json", "SAVE_AFTER_EXPANDING", true};
    }

    /** The list that a screen hands its manager before EXPAND. */
    private Playlist seed(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // Dropping the first five characters leaves the screen number, so "Audio270687" gives the
        // path "Audio270687/playlist_753929_688754_270687".
        expander.path = screen + "/playlist_753929_688754_" + screen.substring(5);
        return expander.build();
    }

    @Test
    public void saveThenLoadReadsTheListBack() throws Exception {
        ServiceController<Audio270679_PlaylistManager> manager = Robolectric.buildService(Audio270679_PlaylistManager.class).create();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio270679/playlist_753929_688754_270679";
        Playlist saved = expander.fromResources(context, R.array.Audio270679_track_files, R.array.Audio270679_track_titles,
                R.array.Audio270679_track_descriptions, R.array.Audio270679_track_types).build();
        // A non-zero current index checks that the position survives the save and load round trip.
        saved.setCurrentIndex(2);
        Audio270679_PlaylistManager.setCurrentPlaylist(saved);

        assertEquals("PLAYLIST_SAVED null", name(start(manager, "Audio270679", "SAVE", "FILENAME", "list.json")));
        assertEquals(PlaylistStatus.SAVED, Audio270679_PlaylistManager.getStatus(wrapper));
        // The current list is cleared so that the assertions below can only pass on what LOAD read
        // from the file.
        Audio270679_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", name(start(manager, "Audio270679", "LOAD", "FILENAME", "list.json")));
        // After a load the status reads FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio270679_PlaylistManager.getStatus(wrapper));
        Playlist loaded = Audio270679_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio270679", loaded.folder);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        ServiceController<Audio270679_PlaylistManager> manager = Robolectric.buildService(Audio270679_PlaylistManager.class).create();
        Audio270679_PlaylistManager.setCurrentPlaylist(seed("Audio270679"));
        start(manager, "Audio270679", "SAVE", "FILENAME", "list.json");
        // The file is 20 ms old when a maximum age of 10 ms is passed, so the load must report
        // STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", name(start(manager, "Audio270679", "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 10L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", name(start(manager, "Audio270679", "LOAD", "FILENAME", "none.json")));

        // A file that is not a saved list fails the load without an exception.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a list".getBytes("UTF-8"));
        }
        ServiceController<Audio270694_PlaylistManager> other = Robolectric.buildService(Audio270694_PlaylistManager.class).create();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", name(start(other, "Audio270694", "LOAD", "FILENAME", "bad.json")));
        // After the failed load, the manager no longer reports itself as busy.
        assertFalse(Audio270694_PlaylistManager.isLoadingOrExpanding(wrapper));
    }

    @Test
    public void expandFetchesTheFeedAndSavesTheList() throws Exception {
        server = MediaServer.start("/media");
        ServiceController<Audio270687_PlaylistManager> manager = Robolectric.buildService(Audio270687_PlaylistManager.class).create();
        Audio270687_PlaylistManager.setCurrentPlaylist(seed("Audio270687"));

        assertEquals("PLAYLIST_EXPANDED null", name(start(manager, "Audio270687", "EXPAND", arrays("Audio270687"))));
        // Index 0 was the EXPANDED reply, so the save that follows is the second entry.
        assertEquals("PLAYLIST_SAVED null", name(next(1)));
        assertEquals(PlaylistStatus.SAVED, Audio270687_PlaylistManager.getStatus(wrapper));
        Playlist expanded = Audio270687_PlaylistManager.getCurrentPlaylist();
        assertEquals("Sholawat 2", expanded.title);
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1:8089/Audio270687/track_2.wav", expanded.getItemUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertTrue(context.getFileStreamPath("Audio270687_playlist.json").exists());
    }

    @Test
    public void expandReportsAFeedThatCannotBeFetched() throws Exception {
        server = MediaServer.start("/nothing");
        ServiceController<Audio270694_PlaylistManager> manager = Robolectric.buildService(Audio270694_PlaylistManager.class).create();
        Audio270694_PlaylistManager.setCurrentPlaylist(seed("Audio270694"));
        // When the feed cannot be fetched, the reply is the generic ERROR broadcast with
        // ERROR_EXPANDING, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_EXPANDING", name(start(manager, "Audio270694", "EXPAND", arrays("Audio270694"))));
    }

    /** A feed track of a type that the app does not know is a feed that can't be read. */
    @Test
    public void expandReportsAFeedTrackOfAnUnknownType() throws Exception {
        server = MediaServer.start("/media");
        // Replaces this screen's feed with one whose only track has the type "video".
        server.createContext("/Audio270687/feed.json", exchange -> {
            byte[] feed = "{\"tracks\": [{\"uri\": \"clip.mp4\", \"type\": \"video\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        ServiceController<Audio270687_PlaylistManager> manager = Robolectric.buildService(Audio270687_PlaylistManager.class).create();
        Audio270687_PlaylistManager.setCurrentPlaylist(seed("Audio270687"));
        assertEquals("ERROR ERROR_EXPANDING", name(start(manager, "Audio270687", "EXPAND", arrays("Audio270687"))));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio270687_PlaylistManager.getStatus(wrapper));
    }

    /** A CANCEL ends the running expansion, and every EXPAND queued behind it, each with one CANCELLED_EXPANDING. */
    @Test
    public void cancelStopsTheExpansion() throws Exception {
        // Two latches make up a hand-off. requested opens when the manager's fetch reaches the
        // server, and cancelled releases the handler once CANCEL has been sent, so the cancel
        // lands while the request is still in flight.
        CountDownLatch requested = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        server = MediaServer.start("/media");
        server.createContext("/Audio270694/feed.json", exchange -> {
            requested.countDown();
            try {
                // Waits at most 20 seconds, so the handler thread cannot hang if the test fails
                // before counting down.
                cancelled.await(20, TimeUnit.SECONDS);
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            exchange.close();
        });
        ServiceController<Audio270694_PlaylistManager> manager = Robolectric.buildService(Audio270694_PlaylistManager.class).create();
        Audio270694_PlaylistManager.setCurrentPlaylist(seed("Audio270694"));
        // Started without waiting, since no reply can come until the cancel releases the feed
        // handler.
        manager.withIntent(intent("Audio270694", "EXPAND", arrays("Audio270694"))).startCommand(0, ++startId);
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        start(manager, "Audio270694", "CANCEL");
        cancelled.countDown();
        assertEquals("ERROR CANCELLED_EXPANDING", name(next(0)));

        start(manager, "Audio270694", "EXPAND", arrays("Audio270694"));
        start(manager, "Audio270694", "LOAD", "FILENAME", "none.json");
        // Exactly three entries: the first expansion, the later EXPAND and the later LOAD each end
        // as cancelled, and nothing else was broadcast.
        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]", names());
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts)
            names.add(name(broadcast));
        return names.toString();
    }
}
