package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Audio270691 opened from the launcher: its fixed list (two assets and a live stream) and a track played. */
@RunWith(RobolectricTestRunner.class)
public class Audio270691Test {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> player;

    /** Starts the launcher and clicks its Audio270691 entry (found by title), with AudioService and AudioCacheService bound for real. */
    Audio270691 open() throws Exception {
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        // The default binder answers any other bind, so the cache's is registered for its own intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        Activity launcher = StartApp.startLauncher();
        ListView entries = StartApp.entries(launcher);
        int position = 0;
        while (!app.getString(R.string.Audio270691_activity_title).equals(entries.getItemAtPosition(position)))
            position++;
        shadowOf(entries).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio270691.class.getName(), intent.getComponent().getClassName());
        Audio270691 screen = Robolectric.buildActivity(Audio270691.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Hands the screen's startService intents for AudioService to the bound service, then lets it run. */
    void runPlayer() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                player.withIntent(intent).startCommand(0, 0);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() throws Exception {
        AudioServiceTest.addAsset("Audio270691/track_2.wav", 6000);
        Audio270691 screen = open();
        assertEquals(app.getString(R.string.Audio270691_activity_title), screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getChildCount());
        String[] titles = {"Track 1", "Track 2", "Live"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());

        row(screen, 1).performClick();
        runPlayer();
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:06", text(screen, R.id.time_total));
        assertEquals(true, row(screen, 1).isActivated());
    }
}
