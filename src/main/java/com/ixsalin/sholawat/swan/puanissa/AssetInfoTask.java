package com.ixsalin.sholawat.swan.puanissa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags from the AssetFileDescriptor that the screen opened, then closes it. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // No media file that the retriever can read.
            return null;
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
