package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.PACKAGE;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.assertRows;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.pick;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.row;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.rowMenu;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.sent;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio270703 opened from the launcher, with AudioService and AudioCacheService bound for real:
 * its list and playback, and the download cache's jobs from the remote track's row menu. The
 * remote track comes from the local media server. Every service that is started is run by its own
 * controller, one instance per class, as the system keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270703Test {
    private static final String REMOTE = "http://127.0.0.1:8089/Audio270703/track_3.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp.Services services = new StartApp.Services();
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio270703> controller;
    private Audio270703 screen;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void bindServicesAndServeMedia() throws Exception {
        server = MediaServer.start("/media");
        StartApp.addAsset("Audio270703/track_1.wav", 5000);
        StartApp.addAsset("Audio270703/track_2.wav", 6000);
        // The player knows the remote track only as its cached file, so it plays from there or not at all.
        StartApp.addMedia(cachedFile().getPath(), 7000);
        player = services.bind(AudioService.class, "audio.action.START");
        cache = services.bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void stopServer() {
        slowRelease.countDown();
        server.stop(0);
    }

    private static File cachedFile() {
        return new File(new AudioCacheMap().generatePath(REMOTE));
    }

    /** Starts the launcher and clicks the screen's entry; the screen's cache file is then loaded. */
    private void open() throws Exception {
        controller = StartApp.open(Audio270703.class, R.string.Audio270703_activity_title);
        screen = controller.get();
        services.await(() -> sent("AudioCache.broadcast.LOADED") != null);
    }

    /** The menu's entries from Share on: the download cache's come after it. */
    private static List<String> cacheEntries(List<String> menu) {
        return menu.subList(menu.indexOf("Share"), menu.size());
    }

    private List<String> remoteStatuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast.STATUS_CHANGE") && REMOTE.equals(intent.getStringExtra(PACKAGE + "extra.FILE")))
                statuses.add(intent.getStringExtra(PACKAGE + "extra.STATUS"));
        return statuses;
    }

    private void download() throws InterruptedException {
        pick(row(screen, 2), "Download");
        services.await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.DOWNLOADED);
    }

    @Test
    public void openedFromLauncherListsTracksAndPlaysOne() throws Exception {
        open();
        assertRows(screen, "Track 1", "Track 2", "Track 3");

        row(screen, 0).performClick();
        services.await(player::isPlaying);

        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadShowsItsStatusThenPlaysFromCachedFile() throws Exception {
        open();
        assertEquals(List.of("Share", "Download and play", "Download", "Play"), cacheEntries(rowMenu(row(screen, 2))));

        download();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), remoteStatuses());
        assertTrue(cachedFile().exists());
        assertEquals(List.of("Share", "Play", "Delete download"), cacheEntries(rowMenu(row(screen, 2))));

        pick(row(screen, 2), "Play");
        services.await(player::isPlaying);
        assertEquals("Track 3", text(screen, R.id.track_title));
        assertEquals("0:07", text(screen, R.id.time_total));
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        open();
        pick(row(screen, 2), "Download and play");
        assertFalse(player.isPlaying());

        services.await(player::isPlaying);
        assertTrue(cachedFile().exists());
        assertEquals("Track 3", text(screen, R.id.track_title));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // The track's first part comes at once; the rest waits until the test has cancelled.
        StartApp.serveSlowly(server, "/Audio270703/track_3.wav", "audio/wav", slowRelease);
        open();
        pick(row(screen, 2), "Download");
        services.await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.DOWNLOADING);

        pick(row(screen, 2), "Cancel download");
        services.run();
        slowRelease.countDown();
        services.await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.CANCELLED);

        assertFalse(cachedFile().exists());
        assertFalse(new File(cachedFile().getPath() + ".part").exists());
        assertEquals(List.of("Share", "Download and play", "Download", "Play"), cacheEntries(rowMenu(row(screen, 2))));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        open();
        download();

        pick(row(screen, 2), "Delete download");
        services.await(() -> sent("AudioCache.broadcast.DELETED") != null);

        assertFalse(cachedFile().exists());
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(REMOTE));
        assertEquals(List.of("Share", "Download and play", "Download", "Play"), cacheEntries(rowMenu(row(screen, 2))));
    }

    @Test
    public void cacheStatusTaskBringsRowRecordsInLine() throws Exception {
        open();
        download();
        pick(row(screen, 2), "Play");
        services.await(player::isPlaying);

        // each start of the screen runs the task: the playing row's record takes the player's state
        controller.stop().restart().start();
        services.await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.PLAYING);

        // and a record whose file has gone (e.g. the system cleared the cache) is no longer downloaded
        assertTrue(cachedFile().delete());
        controller.stop().restart().start();
        services.await(() -> !cache.getItem(REMOTE).downloaded);
        assertTrue(rowMenu(row(screen, 2)).contains("Download"));
    }
}
