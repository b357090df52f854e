/*
 * Requests /7.html on the host and port of the given stream URL and parses its comma list into a
 * LoadResult in the background. Failures are recorded in errorCode rather than thrown.
 * onPostExecute reports them on the main thread, then always delivers a result, which is the
 * shared empty one after any failure.
 */
package com.almedor.mboso_tamu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page, &lt;scheme://host:port&gt;/7.html, whose body is one line:
 * current listeners, status, peak, max, unique listeners, bitrate, song title (which may hold
 * commas). On failure the callback gets onError(url, -1 network / -3 unreadable page) and then
 * onLoaded(LoadResult.empty()).
 */
class HtmlFetchTask extends TrackInfoTask<String, LoadResult> {

    interface LoadCallback {
        void onLoaded(LoadResult result);
        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    HtmlFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // getPort() is -1 when the URL names no port, and this URL constructor then uses the
            // protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer other user agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status but 200 counts as an unreadable page (-3), not a network error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return LoadResult.empty();
                }
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        // Lines are joined without a separator, since the page is expected to be a
                        // single line.
                        text.append(line);
                    }
                }
                body = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return LoadResult.empty();
        }
        // Tags are stripped first, and the split stops at 7 parts so commas in the title stay in
        // fields[6]: "<body>12,1,40,100,9,128,A, B</body>" gives 12 current listeners and the
        // title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            LoadResult result = new LoadResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Fewer than seven fields, or a numeric field that does not parse, also counts as an
            // unreadable page.
            errorCode = -3;
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // errorCode stays 0 on success, so onError runs only after a failure, and onLoaded always
        // runs after it.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(result);
    }
}
