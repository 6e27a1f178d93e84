package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.assertRows;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.row;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio270694 opened from the launcher, with AudioService and AudioCacheService bound for real: its
 * expandable list (an asset and a feed on the local media server) comes and goes through
 * Audio270694_PlaylistManager, which runs the screen's commands on its worker thread as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270694Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp.Services services = new StartApp.Services(AudioService.class, Audio270694_PlaylistManager.class);
    private HttpServer server;
    private AudioService service;

    @Before
    public void serveMediaAndBindServices() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = MediaServer.start("/media");
        StartApp.addAsset("Audio270694/track_1.wav", 5000);
        StartApp.addMedia("http://127.0.0.1:8089/Audio270694/track_2.wav", 6000);
        service = services.bind(AudioService.class, "audio.action.START");
        services.bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The actions that the screen sent its manager, in order. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : services.started)
            if (intent.getComponent().getClassName().equals(Audio270694_PlaylistManager.class.getName()))
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    private int broadcastCount(String action) {
        int count = 0;
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (intent.getAction().equals(action))
                count++;
        return count;
    }

    /** The first opening finds no saved list, so the feed is expanded into rows; a feed track plays. */
    @Test
    public void opensFromTheLauncherExpandsItsFeedAndPlaysATrack() throws Exception {
        Audio270694 screen = StartApp.open(Audio270694.class, R.string.Audio270694_activity_title).get();
        services.await(() -> broadcastCount(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED) == 1);
        assertEquals(app.getString(R.string.Audio270694_activity_title), screen.getTitle().toString());
        assertRows(screen, "Track 1", "Track 2", "Track 3");
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());

        row(screen, 1).performClick();
        services.await(service::isPlaying);
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:06", text(screen, R.id.time_total));
        assertTrue(row(screen, 1).isActivated());
    }

    /** What the first opening saved through the manager, the second opening LOADs, with no new EXPAND. */
    @Test
    public void aSecondOpeningLoadsTheListThatTheFirstSaved() throws Exception {
        ActivityController<Audio270694> first = StartApp.open(Audio270694.class, R.string.Audio270694_activity_title);
        services.await(() -> broadcastCount(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_SAVED) == 1);
        first.pause().stop().destroy();
        services.await(() -> broadcastCount(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_SAVED) == 2);
        services.started.clear();

        Audio270694 screen = StartApp.open(Audio270694.class, R.string.Audio270694_activity_title).get();
        services.await(() -> broadcastCount(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_LOADED) == 1);
        assertEquals("LOAD", managerActions().get(0));
        assertFalse(managerActions().contains("EXPAND"));
        assertRows(screen, "Track 1", "Track 2", "Track 3");
    }

    /** Recreated while an asset's info was being fetched, the screen prepares the restored progress before its list is back. */
    @Test
    public void aScreenRecreatedBeforeItsListIsBackShowsTheTrackInfo() throws Exception {
        ActivityController<Audio270694> controller = StartApp.open(Audio270694.class, R.string.Audio270694_activity_title);
        services.await(() -> broadcastCount(Audio270694_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED) == 1);
        controller.get().pendingTrackInfoItem = Audio270694_PlaylistManager.getCurrentPlaylist().getItem(0);
        Audio270694 screen = controller.recreate().get();
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Track 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
