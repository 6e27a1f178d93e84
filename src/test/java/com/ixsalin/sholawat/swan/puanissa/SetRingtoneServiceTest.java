/*
 * Runs SetRingtoneService as an IntentService through Robolectric, with the item, folder and
 * ringtone-type extras that the audio screens send. The result is checked through the platform:
 * the last broadcast action, the default URI that RingtoneManager reports for the type, the
 * IS_RINGTONE, IS_NOTIFICATION and IS_ALARM flags in that media row, and the bytes behind the URI.
 * The tests cover an asset track for all three types, a remote track served by a local HttpServer,
 * and a missing asset.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService, started with the extras that the audio screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extras the service reads and the actions it broadcasts.
     */
    private static final String PREFIX = "com.ixsalin.sholawat.swan.puanissa.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** Runs the service on the screens' intent; returns the action that it broadcast. */
    private String setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio270679")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the work on the calling thread, so the broadcast is already recorded
        // by the time this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // getBroadcastIntents accumulates across calls in a test, so the newest reply is the last
        // entry; an empty list would throw here.
        return sent.get(sent.size() - 1).getAction();
    }

    private byte[] contentOf(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachTypeBecomesTheDefaultOfThatType() throws Exception {
        // A non-null result means the manifest that Robolectric loaded declares the service.
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, SetRingtoneService.class), 0));
        byte[] track;
        try (InputStream asset = app.getAssets().open("Audio270679/track_1.wav")) {
            track = asset.readAllBytes();
        }
        // types and flags are parallel arrays: types[i] should set flags[i] and no other flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            AudioItem item = new AudioItem("track_1.wav", "Track 1", "", AudioItem.TrackType.ASSET);
            assertEquals(PREFIX + "RINGTONE_SET", setAs(item, types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = resolver.query(uri, flags, null, null, null)) {
                row.moveToFirst();
                for (int j = 0; j < flags.length; j++) {
                    // Only the flag that matches the type is 1. For TYPE_NOTIFICATION (i = 1) the
                    // row must read 0, 1, 0.
                    assertEquals(i == j ? 1 : 0, row.getInt(j));
                }
            }
            // The stored media holds exactly the asset's bytes.
            assertArrayEquals(track, contentOf(uri));
        }
    }

    @Test
    public void remoteTrackIsReadFromItsAddress() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port, which is read back to build the address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The fixed length of 5 matches the body written below.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            AudioItem item = new AudioItem(address, "Tone", "", AudioItem.TrackType.REMOTE);
            assertEquals(PREFIX + "RINGTONE_SET", setAs(item, RingtoneManager.TYPE_NOTIFICATION));
            // The notification default holds exactly the five bytes the server sent.
            assertArrayEquals(body, contentOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
        }
        finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void missingTrackBroadcastsErrorAndSetsNothing() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals(PREFIX + "ERROR", setAs(item, RingtoneManager.TYPE_ALARM));
        // On an error no default is set, so the alarm URI stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
