package com.ixsalin.sholawat.swan.puanissa;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as the screens drive it: bound, handed a playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String URL = "http://127.0.0.1/track";
    static final int DURATION = 5000;

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> controller;
    AudioService service;

    /** Tracks at URL + i that the shadow player knows, DURATION ms long. */
    static Playlist playlist(int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new ShadowMediaPlayer.MediaInfo(DURATION, 10));
            items.add(new AudioItem(URL + i, "Track " + i, null, AudioItem.TrackType.REMOTE));
        }
        return new Playlist("AudioServiceTest/list", items);
    }

    @Before
    public void bind() {
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.ixsalin.sholawat.swan.puanissa.audio.action.START", null, app, AudioService.class)).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(controller.getIntent())).serviceReference.get();
    }

    void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0)
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The broadcasts sent so far, as "NAME" or "NAME:extra", then forgotten. */
    List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            String name = intent.getAction().replace("com.ixsalin.sholawat.swan.puanissa.broadcast.", "");
            String extra = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATE");
            if (extra == null)
                extra = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.NOW_PLAYING_TEXT");
            names.add(extra != null ? name + ":" + extra : name);
        }
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    @Test
    public void playPauseNextStop() {
        Playlist playlist = playlist(3);
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Track 1", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), broadcasts());
        assertEquals(URL + 1, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getString(NotificationCompat.EXTRA_TITLE));

        start(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), broadcasts());
        int position = service.getCurrentPosition();
        assertTrue(position > 0);
        start(service.getPlayAction(), 1);
        assertEquals("the paused track resumes", Arrays.asList("STATE_CHANGED:Playing"), broadcasts());
        assertTrue(service.getCurrentPosition() >= position);

        start(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());
        start(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        broadcasts();

        start(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), broadcasts());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /** At a track's end the next one plays; at the list's end OFF stops, ONE_TRACK repeats it, ALL_TRACKS wraps. */
    @Test
    public void trackEndAdvancesByRepeatMode() {
        Playlist playlist = playlist(2);
        service.setPlaylist(playlist);
        start(service.getPlayAction(), 0);
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        int[] expected = {-1, 1, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            start(service.getPlayAction(), 1);
            ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
            assertEquals(mode.name(), expected[mode.ordinal()], playlist.getCurrentIndex());
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, service.isPlaying());
        }
    }

    /** A seek reports the new position; a track that cannot be opened reports an error and stops. */
    @Test
    public void seekAndError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "bad"), new IOException("no such track"));
        service.setPlaylist(new Playlist("AudioServiceTest/list", new ArrayList<>(Arrays.asList(playlist(1).getItem(0),
                new AudioItem(URL + "bad", "Bad", null, AudioItem.TrackType.REMOTE)))));
        start(service.getPlayAction(), 0);
        broadcasts();
        service.seekTo(1000);
        ShadowLooper.idleMainLooper();
        Intent position = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.ixsalin.sholawat.swan.puanissa.broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(1000, position.getIntExtra("com.ixsalin.sholawat.swan.puanissa.extra.SEEK_POSITION", -1));
        broadcasts();

        start(service.getNextAction(), -1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals("Could not open Bad", error.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Bad", "STATE_CHANGED:Stopped", "ERROR"), broadcasts());
        assertTrue(service.isStopped());
    }

    /** With autoPlay a track starts where its pause left it; without, at playbackOffset. */
    @Test
    public void autoPlayResumesTheSavedPosition() {
        service.setPlaylist(playlist(2));
        start(service.getPlayAction(), 0);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        start(service.getPauseAction(), -1);
        int left = service.getCurrentPosition();
        start(service.getPlayAction(), 1);
        start(service.getPlayAction(), 0);
        assertTrue(service.getCurrentPosition() < left);
        start(service.getPlayAction(), 1);
        service.setAutoPlay(true);
        start(service.getPlayAction(), 0);
        assertTrue(service.getCurrentPosition() >= left);
    }

    /** InterstitialHelperBase's receiver keeps the item of the first Paused after awaitingItem is set. */
    @Test
    public void interstitialReceiverRecordsTheFirstPausedItem() {
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.registerReceiver(app);
        try {
            service.setPlaylist(playlist(2));
            InterstitialHelperBase.awaitingItem = true;
            start(service.getPlayAction(), 0);
            start(service.getPauseAction(), -1);
            start(service.getNextAction(), -1);
            start(service.getPauseAction(), -1);
            assertEquals(URL + 0, InterstitialHelperBase.currentItem.uri);
            assertFalse(InterstitialHelperBase.awaitingItem);
        } finally {
            InterstitialHelperBase.unregisterReceiver(app);
        }
    }
}
