package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Audio270703 opened from the launcher, with AudioService and AudioCacheService bound for real:
 * its list and playback, and the download cache's jobs from the remote track's row menu. The
 * remote track comes from the local media server. Every service that is started is run by its own
 * controller, one instance per class, as the system keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270703Test {
    private static final String P = "com.ixsalin.sholawat.swan.puanissa.";
    private static final String REMOTE = "http://127.0.0.1:8089/Audio270703/track_3.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio270703> controller;
    private Audio270703 screen;
    private int startId;

    @Before
    public void bindServicesAndServeMedia() throws Exception {
        server = MediaServer.start("/media");
        AudioServiceTest.addAsset("Audio270703/track_1.wav", 5000);
        AudioServiceTest.addAsset("Audio270703/track_2.wav", 6000);
        // The player knows the remote track only as its cached file, so it plays from there or not at all.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()), new ShadowMediaPlayer.MediaInfo(7000, 10));
        bind(AudioService.class, P + "audio.action.START");
        bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void stopServer() {
        slowRelease.countDown();
        server.stop(0);
    }

    /** The service's binder is handed to whoever binds with the screen's intent. */
    private void bind(Class<? extends Service> cls, String action) {
        ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
        running.put(cls.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service.get().onBind(null));
    }

    private static File cachedFile() {
        return new File(new AudioCacheMap().generatePath(REMOTE));
    }

    /** Starts the launcher and clicks the screen's entry; the screen's cache file is then loaded. */
    private void open() throws Exception {
        Activity launcher = StartApp.startLauncher();
        ListView entries = StartApp.entries(launcher);
        String title = app.getString(R.string.Audio270703_activity_title);
        for (int i = 0; i < entries.getCount(); i++)
            if (title.equals(entries.getItemAtPosition(i)))
                entries.performItemClick(null, i, i);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio270703.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio270703.class, started).setup();
        screen = controller.get();
        await(() -> sent("AudioCache.broadcast.LOADED") != null);
    }

    /** Hands every intent that was sent with startService to its service. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                try {
                    running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper (its clock too, for the player) and the started services until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            runStartedServices();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private Intent sent(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(P + action))
                last = intent;
        return last;
    }

    private AudioService audioService() {
        return (AudioService) running.get(AudioService.class.getName()).get();
    }

    private AudioCacheService cacheService() {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and gives the entries of the context menu that the window shows. */
    private List<String> rowMenu(int position) {
        assertTrue(row(position).performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(entries.getItem(i).toString());
        return titles;
    }

    /** Chooses the entry from the row's context menu. */
    private void choose(int position, String entry) {
        int index = rowMenu(position).indexOf(entry);
        assertTrue(entry, index != -1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu's entries from Share on: the download cache's come after it. */
    private static List<String> cacheEntries(List<String> menu) {
        return menu.subList(menu.indexOf("Share"), menu.size());
    }

    private List<String> remoteStatuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && REMOTE.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    private void download() throws InterruptedException {
        choose(2, "Download");
        await(() -> cacheService().getStatus(REMOTE) == CacheItem.CacheStatus.DOWNLOADED);
    }

    @Test
    public void openedFromLauncherListsTracksAndPlaysOne() throws Exception {
        open();
        for (int i = 0; i < 3; i++)
            assertEquals("Track " + (i + 1), ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());

        row(0).performClick();
        await(() -> audioService().isPlaying());

        assertEquals("Track 1", shown(R.id.track_title));
        assertEquals("0:05", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadShowsItsStatusThenPlaysFromCachedFile() throws Exception {
        open();
        assertEquals(List.of("Share", "Download and play", "Download", "Play"), cacheEntries(rowMenu(2)));

        download();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), remoteStatuses());
        assertTrue(cachedFile().exists());
        assertEquals(List.of("Share", "Play", "Delete download"), cacheEntries(rowMenu(2)));

        choose(2, "Play");
        await(() -> audioService().isPlaying());
        assertEquals("Track 3", shown(R.id.track_title));
        assertEquals("0:07", shown(R.id.time_total));
        assertFalse(audioService().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        open();
        choose(2, "Download and play");
        assertFalse(audioService().isPlaying());

        await(() -> audioService().isPlaying());
        assertTrue(cachedFile().exists());
        assertEquals("Track 3", shown(R.id.track_title));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // The track's first part comes at once; the rest waits until the test has cancelled.
        server.createContext("/Audio270703/track_3.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[1024]);
                body.flush();
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(new byte[1 << 19]);
            } catch (Exception closedByClient) {
            }
        });
        open();
        choose(2, "Download");
        await(() -> cacheService().getStatus(REMOTE) == CacheItem.CacheStatus.DOWNLOADING);

        choose(2, "Cancel download");
        runStartedServices();
        slowRelease.countDown();
        await(() -> cacheService().getStatus(REMOTE) == CacheItem.CacheStatus.CANCELLED);

        assertFalse(cachedFile().exists());
        assertFalse(new File(cachedFile().getPath() + ".part").exists());
        assertEquals(List.of("Share", "Download and play", "Download", "Play"), cacheEntries(rowMenu(2)));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        open();
        download();

        choose(2, "Delete download");
        await(() -> sent("AudioCache.broadcast.DELETED") != null);

        assertFalse(cachedFile().exists());
        assertEquals(CacheItem.CacheStatus.READY, cacheService().getStatus(REMOTE));
        assertEquals(List.of("Share", "Download and play", "Download", "Play"), cacheEntries(rowMenu(2)));
    }

    @Test
    public void cacheStatusTaskBringsRowRecordsInLine() throws Exception {
        open();
        download();
        choose(2, "Play");
        await(() -> audioService().isPlaying());

        // each start of the screen runs the task: the playing row's record takes the player's state
        controller.stop().restart().start();
        await(() -> cacheService().getStatus(REMOTE) == CacheItem.CacheStatus.PLAYING);

        // and a record whose file has gone (e.g. the system cleared the cache) is no longer downloaded
        assertTrue(cachedFile().delete());
        controller.stop().restart().start();
        await(() -> !cacheService().getItem(REMOTE).downloaded);
        assertTrue(rowMenu(2).contains("Download"));
    }
}
