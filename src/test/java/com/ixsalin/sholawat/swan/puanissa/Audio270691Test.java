/*
 * One test covers Audio270691 from the launcher to playback. Only track 2 gets an asset, the
 * services are bound, and the screen is opened. Tapping row 1 must bring AudioService to Playing,
 * with the screen showing Track 2, the pause button instead of play, a total of 0:06 and that row
 * marked current.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.assertRows;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.row;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Audio270691 opened from the launcher: its fixed list (two assets and a live stream) and a track played. */
@RunWith(RobolectricTestRunner.class)
public class Audio270691Test {
    final Application app = RuntimeEnvironment.getApplication();
    /** AudioService and AudioCacheService bound for real; the screen's startService intents for AudioService run. */
    final StartApp.Services services = new StartApp.Services(AudioService.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() throws Exception {
        // Only the tapped track needs an asset; its 6000 ms shows as 0:06.
        StartApp.addAsset("Audio270691/track_2.wav", 6000);
        AudioService player = services.bind(AudioService.class, "audio.action.START");
        services.bind(AudioCacheService.class, "AudioCache.action.START");
        Audio270691 screen = StartApp.open(Audio270691.class, R.string.Audio270691_activity_title).get();
        // Idles so that the work posted while opening finishes before the title and rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.Audio270691_activity_title), screen.getTitle().toString());
        assertRows(screen, "Track 1", "Track 2", "Live");

        row(screen, 1).performClick();
        // Hands the queued play command to AudioService. The 100 ms idle that follows lets the
        // screen catch up with the service's state.
        services.run();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:06", text(screen, R.id.time_total));
        // The activated mark moves to the playing row.
        assertTrue(row(screen, 1).isActivated());
    }
}
