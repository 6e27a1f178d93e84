package com.ixsalin.sholawat.swan.puanissa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request after another, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with the same FROM_URI. An answer whose
 * Content-Type is in extra.UNACCEPTABLE_MIME_TYPES is an error. The action CANCEL with FROM_URI
 * stops that URL's download, also while it runs.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.ixsalin.sholawat.swan.puanissa.FileDownloader.action.CANCEL";

    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked at once on the main thread, so that the download running on the worker thread
        // sees it. The CANCEL itself is queued behind the downloads sent before it, and clears the
        // mark when its turn comes.
        if (intent != null && CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH");
        // The file is written beside its target and renamed once whole, so that a file at the
        // target's path is always complete.
        File part = new File(toPath + ".part");
        Intent result;
        try {
            boolean overwrite = intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.OVERWRITE", false);
            if (!overwrite && new File(toPath).exists() || fetch(intent, fromUri, toPath, part)) {
                result = broadcast("DOWNLOADED", fromUri);
                result.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH", toPath);
                result.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false));
            } else {
                result = broadcast("CANCELLED", fromUri);
            }
        } catch (IOException e) {
            part.delete();
            result = broadcast("ERROR", fromUri);
            result.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(result);
    }

    /**
     * Fetches fromUri into part, then renames it to toPath. False when a CANCEL stopped it.
     */
    private boolean fetch(Intent intent, String fromUri, String toPath, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.ixsalin.sholawat.swan.puanissa.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException("Unacceptable content type " + type);
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !cancelled.contains(fromUri); n = in.read(buffer))
                    out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        if (cancelled.contains(fromUri)) {
            part.delete();
            return false;
        }
        if (!part.renameTo(new File(toPath)))
            throw new IOException("Unable to write " + toPath);
        return true;
    }

    private static Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", fromUri);
        return intent;
    }
}
