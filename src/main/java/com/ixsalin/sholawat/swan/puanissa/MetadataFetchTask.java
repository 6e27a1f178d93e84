package com.ixsalin.sholawat.swan.puanissa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics page, SHOUTcast's "7.html" on the stream's host and port, into
 * a ResultData. The page's body is one line in html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * It answers once, on the main thread, unless it is cancelled: onResult with the statistics, or
 * onError with the stream's address as it was given and one of the codes below. For ERROR_BAD_PAGE
 * and ERROR_HTTP_STATUS (the server answered, but with no statistics) each screen's
 * StreamStatsCallback keeps that address as the last bad 7.html, and the screen then shows that
 * stream's own info without fetching it again.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ResultData> {
    /** The server answered, but the page holds no statistics. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached, or the page not read. */
    private static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;
    private static final int TIMEOUT_MILLIS = 15000;

    public interface ResultCallback {
        void onResult(ResultData resultData);

        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResultData doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the page to browsers; any other client gets the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                ResultData result = parse(read(connection.getInputStream()));
                if (result == null)
                    errorCode = ERROR_BAD_PAGE;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResultData result) {
        if (result != null)
            callback.onResult(result);
        else
            callback.onError(url, errorCode);
    }

    /** The statistics on a page, or null when it holds none. The song title may hold commas. */
    static ResultData parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            ResultData result = new ResultData(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
