package com.ixsalin.sholawat.swan.puanissa;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the file extra.FILENAME from the app's files directory into an AudioCacheMap and
 * broadcasts LOADED with it in extra.AUDIO_CACHE, or ERROR, with the same FILENAME. Before the
 * first save there is no file: that loads an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
        Intent result = new Intent("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                cache = AudioCacheMap.fromJson(new String(data, "UTF-8"));
            }
            result.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            result.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
