package com.ixsalin.sholawat.swan.puanissa;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the remote host of the screens' feeds and tracks, which can't be had here. Serves a
 * folder of its resources ("/media", beside this source: the screens' feeds, remote tracks and
 * live streams) at the address that R.string.media_server_url names (127.0.0.1:8089); the start
 * and the tests run it. The port is shared with other test runs on this machine, so binding waits
 * until it is free.
 */
class MediaServer {

    static HttpServer start(String root) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
                server.createContext("/", exchange -> {
                    try (InputStream in = MediaServer.class.getResourceAsStream(root + exchange.getRequestURI().getPath())) {
                        byte[] body = in != null ? in.readAllBytes() : new byte[0];
                        exchange.sendResponseHeaders(in != null ? 200 : 404, body.length > 0 ? body.length : -1);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                });
                server.start();
                return server;
            } catch (BindException busy) {
                if (attempt == 600)
                    throw busy;
                Thread.sleep(200);
            }
        }
    }
}
