/*
 * Tests the download cache by starting AudioCacheService with intents and reading the broadcasts
 * it sends back. A local HTTP server on a port the system picks serves a 20000-byte audio body at
 * one path and an HTML page at another, and records each track request's Accept header so a test
 * can count fetches. send() starts the service and then runs StartApp.Services, so the started
 * services handle the intent. download() waits for either a DOWNLOADED or an ERROR broadcast, so
 * one helper serves both the success case and the refused case. After each test the server stops
 * and every service controller still running is destroyed.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static com.ixsalin.sholawat.swan.puanissa.StartApp.PACKAGE;
import static com.ixsalin.sholawat.swan.puanissa.StartApp.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache through AudioCacheService's intents. Every service that a service starts is
 * run by its own controller (one instance per class, as the system keeps it), and a remote track
 * comes from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Only its length is checked: the cached file must hold exactly this many bytes.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp.Services services = new StartApp.Services();
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound, so no test relies on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // Each track request adds one entry, so the list's size is the number of fetches; the
            // cached-track check expects it to stay at 1.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            answer(exchange, "audio/mpeg", TRACK.length, TRACK);
        });
        // The status is still 200 with a declared length of 0, so the refusal this path provokes
        // cannot come from the status code, only from what is answered.
        server.createContext("/missing.mp3", exchange ->
                answer(exchange, "text/html; charset=utf-8", 0, "<html>Not here</html>".getBytes("UTF-8")));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A length of 0 makes this server send the body chunked, with no fixed size; a positive length
     * must equal the number of body bytes written.
     */
    private static void answer(HttpExchange exchange, String type, long length, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Destroys every service the test left running, so none outlives its test.
        services.running.values().forEach(ServiceController::destroy);
    }

    /**
     * Action and extra are prefixed by the package, e.g. ("DOWNLOAD", "FROM_URI", url) sends
     * PACKAGE + "AudioCache.action.DOWNLOAD" with PACKAGE + "extra.FROM_URI" set to url.
     */
    private void send(String action, String extra, String value) {
        app.startService(new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra." + extra, value));
        services.run();
    }

    /**
     * Reads the instance held by the controller in running, so it only works once an intent has
     * started the service.
     */
    private AudioCacheService cacheService() {
        return (AudioCacheService) services.running.get(AudioCacheService.class.getName()).get();
    }

    /**
     * STATUS extras of every STATUS_CHANGE broadcast, in the order they were sent.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast.STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(PACKAGE + "extra.STATUS"));
        return statuses;
    }

    private String download(String path) throws InterruptedException {
        String url = base + path;
        send("DOWNLOAD", "FROM_URI", url);
        services.await(() -> sent("AudioCache.broadcast.DOWNLOADED") != null || sent("AudioCache.broadcast.ERROR") != null);
        return url;
    }

    @Test
    public void downloadsRemoteTrackIntoCacheThenReportsItCached() throws Exception {
        String url = download("/track.mp3");

        Intent downloaded = sent("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(PACKAGE + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(PACKAGE + "extra.TO_PATH");
        assertEquals(cacheService().getPath(url), path);
        assertEquals(TRACK.length, Files.readAllBytes(new File(path).toPath()).length);
        assertEquals(List.of("audio/*"), acceptHeaders);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(cacheService().isCached(url));

        // "download and play" of a cached track: nothing is fetched, AUTOPLAY comes back at once
        app.startService(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", url).putExtra(PACKAGE + "extra.AUTOPLAY", true));
        services.await(() -> sent("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertTrue(sent("AudioCache.broadcast.ALREADY_IN_CACHE").getBooleanExtra(PACKAGE + "extra.AUTOPLAY", false));
        // Still the single request from the first download.
        assertEquals(1, acceptHeaders.size());
    }

    @Test
    public void cacheMapSavedAndLoadedAgainWhenServiceRestarts() throws Exception {
        // before the first save there is no file: the loader answers with an empty map
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        services.await(() -> sent("AudioCache.broadcast.LOADED") != null);
        String url = download("/track.mp3");
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        services.await(() -> sent("AudioCache.broadcast.SAVED") != null);
        assertEquals("test_cache.dat", sent("AudioCache.broadcast.SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));

        // onDestroy saves the loaded file once more: its saver is done before the new service loads
        shadowOf(app).clearBroadcastIntents();
        // Removing the controller from running before destroying it means the instance that
        // cacheService() reads below is the one the next LOAD_CACHE starts.
        services.running.remove(AudioCacheService.class.getName()).destroy();
        services.await(() -> sent("AudioCacheSaver.broadcast.SAVED") != null);
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        services.await(() -> sent("AudioCache.broadcast.LOADED") != null);

        // The reloaded map still knows the URL as cached, its file is still on disk, and its
        // status comes back as DOWNLOADED.
        assertTrue(cacheService().isCached(url));
        assertTrue(new File(cacheService().getPath(url)).exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cacheService().getStatus(url));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String url = download("/missing.mp3");

        assertNotNull(sent("AudioCache.broadcast.ERROR"));
        // QUEUED goes straight to ERROR, never reaching DOWNLOADING.
        assertEquals(List.of("QUEUED", "ERROR"), statuses());
        assertFalse(cacheService().isCached(url));
        // No file is left at the path the URL would have used.
        assertFalse(new File(cacheService().getPath(url)).exists());
    }
}
