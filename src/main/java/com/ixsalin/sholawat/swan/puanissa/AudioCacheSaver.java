/*
 * Runs on the IntentService worker thread, one intent at a time. Each request replaces the whole
 * named file with the map's JSON encoded as UTF-8. The result broadcast carries the file name, so
 * a receiver can tell which save finished.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap in extra.AUDIO_CACHE to the file extra.FILENAME in the app's files
 * directory, then broadcasts SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUDIO_CACHE");
        Intent result = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.SAVED");
        try {
            // MODE_PRIVATE truncates any earlier contents, so the file holds only the latest map.
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the file even when encoding or writing fails.
                out.close();
            }
        } catch (IOException | JSONException e) {
            // The same intent is reused, so an error broadcast differs from a success only by its
            // action.
            result.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after the outcome is known, so both SAVED and ERROR carry the file name.
        result.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
