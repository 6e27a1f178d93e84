/*
 * Tests Audio270687 against a local HTTP server that MediaServer starts before each test and that
 * is stopped after it. Each test binds the services, opens the screen, and waits with
 * StartApp.Services.await until the list has its rows; AsyncTasks are not made inline here, so
 * every later step polls for its result instead of idling a fixed time. The tests cover playing a
 * feed track, a refresh that brings a changed feed, the live stream's statistics and their
 * failure, and the refusal of a live stream as a ringtone.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.assertRows;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.pick;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Audio270687 opened from the launcher, its player and cache services bound for real: its list is
 * the feed's tracks and a live stream, which its PlaylistManager expands from the local media
 * server (MediaServer). The track-info tests add the live stream's statistics page to that server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270687Test {
    /**
     * Base address of this screen's media; the addMedia calls register durations under addresses
     * built from it.
     */
    private static final String MEDIA = "http://127.0.0.1:8089/Audio270687/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp.Services services = new StartApp.Services();
    private HttpServer server;
    private Audio270687 screen;

    @Before
    public void bindServices() throws Exception {
        // Must be running before open(), since the list is expanded from the server when the
        // screen opens.
        server = MediaServer.start("/media");
        services.bind(AudioService.class, "audio.action.START");
        services.bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /** Opens the screen from the launcher's entry, and waits until its list is expanded from the feed. */
    private void open() throws Exception {
        screen = StartApp.open(Audio270687.class, R.string.Audio270687_activity_title).get();
        // Three rows: the feed's two tracks and the live stream.
        services.await(() -> rows().size() == 3);
    }

    /** The list's rows, laid out as they show. */
    private List<View> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView makes its child rows only when it is laid out, so it is measured and laid
        // out at a fixed 480 by 800 before the children are read. Rows that do not fit in that
        // size are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private View row(String title) {
        for (View row : rows()) {
            // The wanted title is the receiver of equals, so a row whose title text is null is
            // skipped, not a crash.
            if (title.equals(text(row, R.id.row_title)))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** The first view under root that the test accepts, or null. */
    private static View find(View root, Predicate<View> test) {
        // Depth-first with the parent tested before its children, so the first match in that order
        // wins.
        if (test.test(root))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void expandedListShowsAndPlaysATrack() throws Exception {
        open();
        assertRows(screen, "Track 1", "Track 2", "Live");

        // Registers 7000 ms for track 2's address, shown as 0:07 below.
        StartApp.addMedia(MEDIA + "track_2.wav", 7000);
        row("Track 2").performClick();
        // Playback starts away from the test thread, so the test waits for the pause button and
        // does not check at once.
        services.await(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:07", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Refreshed while the live stream plays: the feed now has a third track, put before the stream. */
    @Test
    public void refreshSpinsUntilTheListIsExpanded() throws Exception {
        open();
        StartApp.addMedia(MEDIA + "live", 60000);
        row("Live").performClick();
        services.await(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // From here the feed path answers with three tracks, which is what the refresh must pick
        // up.
        serve("/Audio270687/feed.json", 200, "{\"tracks\": [{\"uri\": \"track_1.wav\", \"title\": \"Track 1\"}, {\"uri\": \"track_2.wav\", \"title\": \"Track 2\"},"
                + " {\"uri\": \"track_3.wav\", \"title\": \"Track 3\"}]}");
        View bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The refresh item is found by its title text among the action bar's views.
        View refresh = find(bar, view -> view instanceof TextView && app.getString(R.string.menu_refresh).equals(((TextView) view).getText().toString()));
        refresh.performClick();
        // The spinner is checked right after the click, while the fetch runs; it must be hidden
        // again once the fourth row is there.
        assertNotNull("the spinner", find(bar, view -> view instanceof ProgressBar && view.isShown()));
        services.await(() -> rows().size() == 4);
        assertNull(find(bar, view -> view instanceof ProgressBar && view.isShown()));
        // The new Track 3 is placed at index 2, before the live stream, which moves to index 3.
        assertEquals("Track 3", text(rows().get(2), R.id.row_title));
        assertEquals("Live", text(rows().get(3), R.id.row_title));
        // isActivated marks the current row. The playing stream keeps that mark after moving, and
        // the row now at its old place does not take it.
        assertTrue("the playing stream stays the current row", rows().get(3).isActivated() && !rows().get(2).isActivated());
    }

    /** Serves the page at that path: a feed, or the live stream's statistics (SHOUTcast's 7.html on the stream's host and port). */
    private void serve(String path, int status, String page) {
        server.createContext(path, exchange -> {
            // The length in the headers is the UTF-8 byte count of the body, which is what is
            // written.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void liveStreamStatisticsShowInTheTrackInfoDialog() throws Exception {
        // A worked case, matched by the asserts below: 3 listeners, 1 shown as Online, 10 peak,
        // 100 maximum, 5 unique, 128 kbps and the song title last.
        serve("/7.html", 200, "<html><body>3,1,10,100,5,128,Song A</body></html>");
        open();
        pick(row("Live"), app.getString(R.string.audio_context_menu_track_info));
        // Waits until the latest dialog is a support AlertDialog, which is the info dialog.
        services.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live\n\nSong A", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void failingStatisticsFetchEndsInTheToast() throws Exception {
        // The 503 status makes the statistics fetch fail.
        serve("/7.html", 503, "busy");
        open();
        pick(row("Live"), app.getString(R.string.audio_context_menu_track_info));
        services.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_could_not_get_live_stream_metadata), ShadowToast.getTextOfLatestToast());
        // Looked up by id, so the progress dialog has to be removed, not just dismissed.
        assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(Audio270687.DIALOG_GETTING_INFO));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted beforehand, so no permission request comes between the pick and the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(row("Live"), app.getString(R.string.audio_context_menu_ringtone));
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        // The refusal starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
