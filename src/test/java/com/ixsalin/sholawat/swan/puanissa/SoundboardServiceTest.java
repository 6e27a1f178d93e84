/*
 * Drives SoundboardService through one ServiceController. Each action is sent as an intent with a
 * TRACK_INDEX extra, and the main looper is then advanced one simulated second so playback and
 * notification updates run before the assertions. Playlists come from StartApp.sounds, whose items
 * carry the titles "Sound n" checked here. eachAction walks the actions in order on one board, so
 * every step starts from the state the previous one left.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Each soundboard action, started as an app would start the service. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    static final String ACTION = "com.ixsalin.sholawat.swan.puanissa.soundboard.action.";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test instance; JUnit builds a new instance for each test method.
     */
    ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
    SoundboardService service = controller.get();

    void start(String action, Uri data, int trackIndex) {
        Intent intent = new Intent(ACTION + action, data, app, SoundboardService.class);
        // The track index always travels as an extra, even for actions that the assertions show
        // ignore it.
        controller.withIntent(intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", trackIndex)).startCommand(0, 0);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void eachAction() throws IOException {
        Playlist playlist = StartApp.sounds("track_1.wav", "track_1.wav", "track_1.wav", "track_1.wav");
        service.setPlaylist(playlist);
        start("PLAY", null, 0);
        assertTrue(service.isPlaying());
        assertEquals("Sound 0 (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(NotificationCompat.EXTRA_TITLE));
        start("PLAY", null, 0);
        // Each start advances one second. A restarted sound sits near 1000 ms, while one that kept
        // playing would be near 2000, above the 1500 limit.
        assertTrue("playing again restarts the sound", service.getCurrentPosition() < 1500);

        start("PAUSE", null, 0);
        assertTrue(service.isPaused());
        start("PLAY_IF_PAUSED", null, 0);
        assertTrue(service.isPlaying());
        // The sound is already playing, so this PLAY_IF_PAUSED with index 2 changes nothing and
        // the index stays 0.
        start("PLAY_IF_PAUSED", null, 2);
        assertEquals("only a paused sound plays on", 0, playlist.getCurrentIndex());
        start("PAUSE_IF_PLAYING", null, 0);
        assertTrue(service.isPaused());

        // SKIP moves from index 0 to 1 and starts playback; REWIND then returns to 0.
        start("SKIP", null, 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        start("REWIND", null, 0);
        assertEquals(0, playlist.getCurrentIndex());

        // The LIVE address is passed to StartApp.addMedia with 60000 before the URL action plays
        // it from the intent's data.
        StartApp.addMedia(StartApp.LIVE, 60000);
        start("URL", Uri.parse(StartApp.LIVE), 0);
        assertEquals(StartApp.LIVE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        start("STOP", null, 0);
        assertTrue(service.isStopped());
    }

    /** A board of fewer than four sounds plays each of them. */
    @Test
    public void aBoardOfTwoSoundsPlaysEach() throws IOException {
        Playlist playlist = StartApp.sounds("track_1.wav", "track_1.wav");
        service.setPlaylist(playlist);
        // On a two-sound board, index 1 plays the second sound, titled "Sound 1".
        start("PLAY", null, 1);
        assertTrue(service.isPlaying());
        assertEquals("Sound 1", service.getCurrentItem().title);
        start("PLAY", null, 0);
        assertEquals("Sound 0", service.getCurrentItem().title);
    }
}
