/*
 * Runs the app's track-info tasks against a local HTTP server and checks what their callbacks hand
 * back. Both callbacks append to one shared answers list. run executes a task, waits for its
 * background part, drains the main looper so the callback fires, then takes the single answer.
 * startServer serves an adjustable status and page, so one test can change the server's reply
 * between fetches.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info fetches: a live stream's statistics page, and the failures of a fetch. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * run expects exactly one entry per task and removes it, so a stray extra answer fails the
     * size check of that run.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Adds whatever the task answers, null included, which is what unreadableTrackAnswersNull
     * checks for.
     */
    private final TrackInfoCallback tags = answers::add;
    private final MetadataFetchTask.ResultCallback statistics = new MetadataFetchTask.ResultCallback() {
        @Override
        public void onResult(ResultData resultData) {
            answers.add(resultData);
        }

        @Override
        public void onError(String url, int code) {
            answers.add(code + " " + url);
        }
    };
    private HttpServer server;
    /**
     * Volatile because the server's handler threads read status and page while the test thread
     * changes them.
     */
    private volatile int status;
    private volatile String page;

    @After
    public void stopServer() {
        // Null when a test stopped the server itself.
        if (server != null)
            server.stop(0);
    }

    /** Runs the task to its end, then its answer on the main thread; returns that answer. */
    @SafeVarargs
    private final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // The callback is delivered through the main looper, so it only lands in answers after the
        // idle that follows.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    @Test
    public void unreadableTrackAnswersNull() throws Exception {
        String url = "http://127.0.0.1:9/track.mp3";
        // A URL source is keyed by the URL alone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        assertNull(run(new RemoteInfoTask(tags), url));
    }

    @Test
    public void liveStreamStatisticsAreFetched() throws Exception {
        // The comma-separated fields map, as asserted below, to current 12, online 1, peak 40, max
        // 100, unique 9 and bitrate 128, and the rest, commas included, is the song title.
        String stream = startServer(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, live</body></html>");

        ResultData result = (ResultData) run(new MetadataFetchTask(statistics), stream);

        assertEquals("Artist - Song, live", result.getSongTitle());
        assertEquals(1, result.online);
        assertEquals(12, result.currentListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void failedFetchAnswersItsCodeAndTheStream() throws Exception {
        String stream = startServer(200, "<html><body>No statistics here</body></html>");
        assertEquals("-1 " + stream, run(new MetadataFetchTask(statistics), stream));

        // The running server now answers the next request with 404.
        status = 404;
        assertEquals("-3 " + stream, run(new MetadataFetchTask(statistics), stream));

        // Nulling it keeps stopServer from stopping it again; the next fetch finds nothing
        // listening.
        server.stop(0);
        server = null;
        assertEquals("-2 " + stream, run(new MetadataFetchTask(statistics), stream));
    }

    /** Serves page at /7.html with status; returns a stream address on that server. */
    private String startServer(int status, String page) throws Exception {
        this.status = status;
        this.page = page;
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = this.page.getBytes(UTF_8);
            exchange.sendResponseHeaders(this.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html is served, so the task must reach that page from the stream address's host
        // and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }
}
