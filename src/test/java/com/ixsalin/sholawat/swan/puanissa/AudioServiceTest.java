/*
 * Drives AudioService the way the screens do: the service is built with a START intent and
 * created, bound to get the instance from its binder, handed a Playlist, and then sent actions
 * through startCommand. After each action the main looper advances 100 ms, so posted work and the
 * shadow player's callbacks run. broadcasts() reduces the sent broadcasts to short names and then
 * clears them, so each assertion sees only what the latest steps sent. The tests cover play,
 * pause, next, previous and stop, the repeat modes at a track's end, seeking and open errors,
 * resuming a saved position, and the interstitial receiver.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.LIVE;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.sounds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** AudioService as the screens drive it: bound, handed a playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> controller;
    AudioService service;

    /** Audio270691's list from its arrays: Track 1 (5 s) and Track 2 (6 s) in its assets, and a live stream
     * (which the shadow player ends after a minute). */
    static Playlist screenList() throws IOException {
        StartApp.addAsset("Audio270691/track_1.wav", 5000);
        StartApp.addAsset("Audio270691/track_2.wav", 6000);
        StartApp.addMedia(LIVE, 60000);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The arrays name files relative to this folder; the 6000 ms duration checked later shows
        // that Track 2 came from Audio270691/track_2.wav.
        expander.path = "Audio270691/playlist";
        return expander.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio270691_track_files,
                R.array.Audio270691_track_titles, R.array.Audio270691_track_descriptions, R.array.Audio270691_track_types).build();
    }

    @Before
    public void bind() {
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.ixsalin.sholawat.swan.puanissa.audio.action.START", null, app, AudioService.class)).create();
        // onBind returns a ServiceBinder whose serviceReference holds the service, so the tests
        // use the same instance a binding screen would get.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(controller.getIntent())).serviceReference.get();
    }

    void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends the action with no TRACK_INDEX extra at all.
        if (trackIndex >= 0)
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 0);
        // Runs main-looper work due within the next 100 ms, which is why Preparing and Playing
        // arrive together after a single play.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The broadcasts sent so far, as "NAME" or "NAME:extra", then forgotten. */
    List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry the default category, or the test fails here.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            String name = intent.getAction().replace("com.ixsalin.sholawat.swan.puanissa.broadcast.", "");
            String extra = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATE");
            // STATE is preferred and NOW_PLAYING_TEXT is the fallback, e.g. STATE_CHANGED with
            // STATE "Playing" becomes "STATE_CHANGED:Playing", and an action with neither extra
            // stays a bare name.
            if (extra == null)
                extra = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.NOW_PLAYING_TEXT");
            names.add(extra != null ? name + ":" + extra : name);
        }
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    @Test
    public void playPauseNextStop() throws IOException {
        Playlist playlist = screenList();
        service.setPlaylist(playlist);
        // Index 1 is Track 2, so four broadcasts follow: the track change, its title, then
        // Preparing and Playing.
        start(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Track 2", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), broadcasts());
        assertEquals("the asset under the list's folder", 6000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 2", notification.extras.getString(NotificationCompat.EXTRA_TITLE));

        start(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), broadcasts());
        int position = service.getCurrentPosition();
        // The 100 ms idle after play let the position move past 0 before the pause.
        assertTrue(position > 0);
        // Playing the paused index again resumes it: only Playing is sent, with no track change,
        // and the position does not go back.
        start(service.getPlayAction(), 1);
        assertEquals("the paused track resumes", Arrays.asList("STATE_CHANGED:Playing"), broadcasts());
        assertTrue(service.getCurrentPosition() >= position);

        // Next from index 1 reaches the third entry, the live stream, which plays as a stream.
        start(service.getNextAction(), -1);
        assertEquals(LIVE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && service.isStreaming());
        start(service.getPreviousAction(), -1);
        assertEquals("Track 2", service.getNowPlayingText());
        // Discards the broadcasts from next and previous, so the stop below is checked alone.
        broadcasts();

        start(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), broadcasts());
        // Once stopped, the position reads -1 and the foreground notification is gone.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /** At a track's end the next one plays; at the list's end OFF stops, ONE_TRACK repeats it, ALL_TRACKS wraps. */
    @Test
    public void trackEndAdvancesByRepeatMode() throws IOException {
        Playlist playlist = sounds("track_1.wav", "track_1.wav");
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 0);
        // Five seconds is enough for the first entry to end, so play moves on to index 1 by
        // itself.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Indexed by ordinal, so the values follow the enum's declaration order. Ending on the
        // last index 1, OFF leaves -1 with nothing current, ONE_TRACK stays on 1, and ALL_TRACKS
        // wraps to 0.
        int[] expected = {-1, 1, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            start(service.getPlayAction(), 1);
            ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
            assertEquals(mode.name(), expected[mode.ordinal()], playlist.getCurrentIndex());
            // Only OFF leaves the player stopped after the list's end.
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, service.isPlaying());
        }
    }

    /** A seek reports the new position; a track that cannot be opened reports an error and stops. */
    @Test
    public void seekAndError() throws IOException {
        // The second entry cannot be opened; the first is used for the seek.
        service.setPlaylist(sounds("track_1.wav", "missing.wav"));
        start(service.getPlayAction(), 0);
        broadcasts();
        service.seekTo(1000);
        ShadowLooper.idleMainLooper();
        // After the earlier clear, the seek's POSITION_CHANGED is the first broadcast, and it
        // carries the 1000 ms asked for.
        Intent position = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(1000, position.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.SEEK_POSITION", -1));
        broadcasts();

        // Next moves to the unopenable entry, titled "Sound 1"; ERROR comes last, after Stopped.
        start(service.getNextAction(), -1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals("Could not open Sound 1", error.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Sound 1", "STATE_CHANGED:Stopped", "ERROR"), broadcasts());
        assertTrue(service.isStopped());
    }

    /** With autoPlay a track starts where its pause left it; without, at playbackOffset. */
    @Test
    public void autoPlayResumesTheSavedPosition() throws IOException {
        service.setPlaylist(sounds("track_1.wav", "track_1.wav"));
        start(service.getPlayAction(), 0);
        // Two seconds of play leave a position that the pause records.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        start(service.getPauseAction(), -1);
        int left = service.getCurrentPosition();
        start(service.getPlayAction(), 1);
        // Switching to the other index without autoPlay starts it at playbackOffset, below the
        // saved position.
        assertTrue(service.getCurrentPosition() < left);
        service.setAutoPlay(true);
        // With autoPlay on, returning to index 0 starts from where its pause left it, or later.
        start(service.getPlayAction(), 0);
        assertTrue(service.getCurrentPosition() >= left);
    }

    /** InterstitialHelperBase's receiver keeps the item of the first Paused after awaitingItem is set. */
    @Test
    public void interstitialReceiverRecordsTheFirstPausedItem() throws IOException {
        // These fields are static and outlive a test, so they are reset before the receiver is
        // registered.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.registerReceiver(app);
        try {
            service.setPlaylist(sounds("track_1.wav", "track_1.wav"));
            InterstitialHelperBase.awaitingItem = true;
            start(service.getPlayAction(), 0);
            // The first pause is on Sound 0 and the second, after next, on Sound 1; only the first
            // is kept, and awaitingItem is cleared.
            start(service.getPauseAction(), -1);
            start(service.getNextAction(), -1);
            start(service.getPauseAction(), -1);
            assertEquals("Sound 0", InterstitialHelperBase.currentItem.title);
            assertFalse(InterstitialHelperBase.awaitingItem);
        } finally {
            // Unregistered in finally, so the static receiver does not stay registered for later
            // tests when an assertion fails.
            InterstitialHelperBase.unregisterReceiver(app);
        }
    }
}
