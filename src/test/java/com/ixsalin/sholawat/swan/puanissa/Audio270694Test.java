package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.Audio270679Test.row;
import static com.ixsalin.sholawat.swan.puanissa.Audio270679Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio270694 opened from the launcher, with AudioService and AudioCacheService bound for real: its
 * expandable list (an asset and a feed on the local media server) comes and goes through
 * Audio270694_PlaylistManager, which runs the screen's commands on its worker thread as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270694Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions that the screen sent its manager, in order. */
    private final List<String> managerActions = new ArrayList<>();
    private HttpServer server;
    private AudioService service;
    private ServiceController<Audio270694_PlaylistManager> manager;
    private int startId;

    @Before
    public void serveMediaAndBindServices() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = MediaServer.start("/media");
        AudioServiceTest.addAsset("Audio270694/track_1.wav", 5000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/Audio270694/track_2.wav"),
                new ShadowMediaPlayer.MediaInfo(6000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        Audio270679Test.bind(AudioService.class, "audio.action.START", service);
        Audio270679Test.bind(AudioCacheService.class, "AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
        manager = Robolectric.buildService(Audio270694_PlaylistManager.class).create();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Hands the started commands to AudioService and the manager, and runs the main looper, until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(5)) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    service.onStartCommand(intent, 0, 0);
                } else if (name.equals(Audio270694_PlaylistManager.class.getName())) {
                    managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                    manager.withIntent(intent).startCommand(0, ++startId);
                }
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(action))
                count++;
        return count;
    }

    private static void assertRows(Audio270694 screen, String... titles) {
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(screen, i), R.id.row_title));
    }

    /** The first opening finds no saved list, so the feed is expanded into rows; a feed track plays. */
    @Test
    public void opensFromTheLauncherExpandsItsFeedAndPlaysATrack() throws Exception {
        Audio270694 screen = Audio270679Test.open(Audio270694.class, R.string.Audio270694_activity_title).get();
        runUntil(() -> broadcasts(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED) == 1);
        assertEquals(app.getString(R.string.Audio270694_activity_title), screen.getTitle().toString());
        assertRows(screen, "Track 1", "Track 2", "Track 3");
        assertEquals(List.of("LOAD", "EXPAND"), managerActions);

        row(screen, 1).performClick();
        runUntil(service::isPlaying);
        View window = screen.getWindow().getDecorView();
        assertEquals("Track 2", text(window, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:06", text(window, R.id.time_total));
        assertTrue(row(screen, 1).isActivated());
    }

    /** What the first opening saved through the manager, the second opening LOADs, with no new EXPAND. */
    @Test
    public void aSecondOpeningLoadsTheListThatTheFirstSaved() throws Exception {
        ActivityController<Audio270694> first = Audio270679Test.open(Audio270694.class, R.string.Audio270694_activity_title);
        runUntil(() -> broadcasts(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_SAVED) == 1);
        first.pause().stop().destroy();
        runUntil(() -> broadcasts(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_SAVED) == 2);
        managerActions.clear();

        Audio270694 screen = Audio270679Test.open(Audio270694.class, R.string.Audio270694_activity_title).get();
        runUntil(() -> broadcasts(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_LOADED) == 1);
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(PlaylistStatus.FRESH, Audio270694_PlaylistManager.getStatus(app));
        assertRows(screen, "Track 1", "Track 2", "Track 3");
    }
}
