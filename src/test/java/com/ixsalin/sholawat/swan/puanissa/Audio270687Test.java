package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Audio270687 opened from the launcher, its player and cache services bound for real: its list is
 * the feed's tracks and a live stream, which its PlaylistManager expands from the local media
 * server (MediaServer). The track-info tests add the live stream's statistics page to that server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270687Test {
    private static final String MEDIA = "http://127.0.0.1:8089/Audio270687/";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The services that the screen binds or starts, one instance per class, as the system keeps them. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private HttpServer server;
    private int startId;
    private Audio270687 screen;

    @Before
    public void bindServices() throws Exception {
        server = MediaServer.start("/media");
        bind(AudioService.class, "com.ixsalin.sholawat.swan.puanissa.audio.action.START");
        bind(AudioCacheService.class, "com.ixsalin.sholawat.swan.puanissa.AudioCache.action.START");
    }

    /** The service that the screen's bind intent reaches. */
    private void bind(Class<? extends Service> service, String action) {
        ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
        running.put(service.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), controller.get().onBind(null));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens the screen from the launcher's entry, and waits until its list is expanded from the feed. */
    private void open() throws Exception {
        Activity launcher = StartApp.startLauncher();
        ListView entries = StartApp.entries(launcher);
        int entry = 0;
        while (!app.getString(R.string.Audio270687_activity_title).equals(entries.getItemAtPosition(entry)))
            entry++;
        entries.performItemClick(null, entry, entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> chosen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screen = (Audio270687) Robolectric.buildActivity(chosen, intent).setup().get();
        await(() -> rows().size() == 3);
    }

    /** Hands each intent that the app started with startService to its service. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper, the started services and their workers until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            runStartedServices();
        }
    }

    /** The list's rows, laid out as they show. */
    private List<View> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private View row(String title) {
        for (View row : rows()) {
            if (title.equals(text(row, R.id.row_title)))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The first view under root that the test accepts, or null. */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Long-presses a row and chooses an entry of its context menu. */
    private void chooseFromRowMenu(String title, int entry) throws Exception {
        row(title).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof ListView);
        String label = app.getString(entry);
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    @Test
    public void expandedListShowsAndPlaysATrack() throws Exception {
        open();
        assertEquals("Track 1", text(rows().get(0), R.id.row_title));
        assertEquals("Track 2", text(rows().get(1), R.id.row_title));
        assertEquals("Live", text(rows().get(2), R.id.row_title));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "track_2.wav"), new ShadowMediaPlayer.MediaInfo(7000, 10));
        row("Track 2").performClick();
        await(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:07", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Refreshed while the live stream plays: the feed now has a third track, put before the stream. */
    @Test
    public void refreshSpinsUntilTheListIsExpanded() throws Exception {
        open();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "live"), new ShadowMediaPlayer.MediaInfo(60000, 10));
        row("Live").performClick();
        await(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        server.createContext("/Audio270687/feed.json", exchange -> {
            byte[] feed = ("{\"tracks\": [{\"uri\": \"track_1.wav\", \"title\": \"Track 1\"}, {\"uri\": \"track_2.wav\", \"title\": \"Track 2\"},"
                    + " {\"uri\": \"track_3.wav\", \"title\": \"Track 3\"}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(feed);
            }
        });
        View bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        View refresh = find(bar, view -> view instanceof TextView && app.getString(R.string.menu_refresh).equals(((TextView) view).getText().toString()));
        refresh.performClick();
        assertNotNull("the spinner", find(bar, view -> view instanceof ProgressBar && view.isShown()));
        await(() -> rows().size() == 4);
        assertNull(find(bar, view -> view instanceof ProgressBar && view.isShown()));
        assertEquals("Track 3", text(rows().get(2), R.id.row_title));
        assertEquals("Live", text(rows().get(3), R.id.row_title));
        assertTrue("the playing stream stays the current row", rows().get(3).isActivated() && !rows().get(2).isActivated());
    }

    /** Serves the live stream's statistics page: SHOUTcast's 7.html on the stream's host and port. */
    private void statistics(int status, String page) {
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void liveStreamStatisticsShowInTheTrackInfoDialog() throws Exception {
        statistics(200, "<html><body>3,1,10,100,5,128,Song A</body></html>");
        open();
        chooseFromRowMenu("Live", R.string.audio_context_menu_track_info);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live\n\nSong A", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void failingStatisticsFetchEndsInTheToast() throws Exception {
        statistics(503, "busy");
        open();
        chooseFromRowMenu("Live", R.string.audio_context_menu_track_info);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_could_not_get_live_stream_metadata), ShadowToast.getTextOfLatestToast());
        assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(Audio270687.DIALOG_GETTING_INFO));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        chooseFromRowMenu("Live", R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
