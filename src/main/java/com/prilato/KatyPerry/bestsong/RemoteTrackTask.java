/*
 * Runs a background HTTP fetch of a stream's SHOUTcast status page and turns it into
 * ListenerStats. doInBackground builds the status URL from the stream's scheme, host and port,
 * reads the whole body and hands it to parse. On failure it keeps the stream uri and an error code
 * in fields that onPostExecute later reads. onPostExecute notifies a LoadCallback before passing
 * the result, possibly null, to the callback.
 */
package com.prilato.KatyPerry.bestsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the listener stats of a SHOUTcast (v1) live stream from the server's /7.html status page,
 * whose body reads "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle". execute(String streamUri). The result goes to the callback on the main thread; a
 * cancelled task reports nothing.
 */
public class RemoteTrackTask extends TrackInfoTask<String, ListenerStats> {

    /** A callback that also hears why no stats came back. */
    public interface LoadCallback extends TrackInfoTask.Callback {
        /**
         * Called before onTrackInfo(null). streamUri is the stream that failed; errorCode is -1
         * when the page could not be read, -3 when it could not be parsed.
         */
        void onError(String streamUri, int errorCode);
    }

    /**
     * Captures everything between the first <body ...> tag and the last </body>; DOTALL lets the
     * match span line breaks, and the greedy .* stretches it to the final closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Used for both connecting and reading, so a silent server fails the task after about ten
     * seconds in either phase.
     */
    private static final int TIMEOUT_MS = 10000;

    private final TrackInfoTask.Callback callback;
    // Written in doInBackground, read in onPostExecute (AsyncTask makes them visible there).
    private String streamUri;
    /**
     * Stays 0 when stats were parsed; it is set only on the two failure paths below.
     */
    private int errorCode;

    public RemoteTrackTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        // Only the first argument is read, so execute must be given at least one uri.
        streamUri = uris[0];
        String page;
        try {
            URL stream = new URL(streamUri);
            URL statsPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsPage.openConnection();
            // SHOUTcast v1 answers with plain HTML only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until end of stream, so the whole body is buffered in memory before
                // parsing.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                page = out.toString("UTF-8");
            } finally {
                // Runs on both success and a failed read, so the connection is released before the
                // catch below maps the failure to -1.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Malformed uris, connect and read failures, HTTP error responses and timeouts all end
            // up here.
            errorCode = -1;
            return null;
        }
        ListenerStats stats = parse(page);
        if (stats == null) {
            errorCode = -3;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // Only a LoadCallback hears the error code; a plain Callback just gets null.
        if (stats == null && callback instanceof LoadCallback) {
            ((LoadCallback) callback).onError(streamUri, errorCode);
        }
        callback.onTrackInfo(stats);
    }

    /** Parses the 7.html page; null when it is not in the expected form. */
    private static ListenerStats parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is the last field and may itself contain commas.
        String[] fields = body.group(1).replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with only six values, for example, counts as unparsable and becomes error -3.
        if (fields.length < 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats(fields[6].trim());
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
