/*
 * Fetches stream statistics in the background through MetadataTask. doInBackground builds the
 * 7.html URL from the stream URI, reads at most about 64 KiB of the page and parses it, recording
 * in errorState why a step failed. onPostExecute then reports either the result, or the error
 * followed by the empty result, to the listener. uri and errorState are written by doInBackground
 * and read by onPostExecute, so one task object serves one request.
 */
package com.belvotor.lagujamrudband;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a SHOUTcast stream's listener statistics from the server's 7.html page, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". On any failure the
 * listener hears the error state and then gets the empty result, so the track's own info shows.
 */
public class ShoutcastInfoTask extends MetadataTask<String, TrackResult> {
    /** The page is not statistics. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_NO_CONNECTION = -2;
    /** The server answered with an error status. */
    static final int ERROR_HTTP_STATUS = -3;

    private final ShoutcastInfoCallbacks.Listener listener;
    /**
     * Kept so onPostExecute can name the failing stream.
     */
    private String uri;
    /**
     * Holds one of the ERROR_ constants; it stays 0 when a page was parsed and is read only when
     * the result is null.
     */
    private int errorState;

    public ShoutcastInfoTask(ShoutcastInfoCallbacks.Listener listener) {
        this.listener = listener;
    }

    /**
     * The 7.html page at the stream's server: "http://host:8000/stream" gives
     * "http://host:8000/7.html".
     */
    static String statisticsUrl(String streamUri) throws IOException {
        // A string that is not a valid URL throws MalformedURLException, an IOException, which
        // doInBackground reports as ERROR_NO_CONNECTION.
        URL url = new URL(streamUri);
        // The leading slash replaces the stream's path, while host and port are kept.
        return new URL(url, "/7.html").toString();
    }

    /**
     * The statistics in a 7.html page, or null when the page holds none.
     */
    static TrackResult parse(String html) {
        // The tags are found regardless of case; a page with no <body>, or with </body> before it,
        // is not statistics.
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // start + 6 skips the six characters of "<body>". The limit of 7 keeps commas inside the
        // song title, so "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        // The title is optional, but fewer than six fields means the page is not statistics.
        if (fields.length < 6) {
            return null;
        }
        try {
            TrackResult result = new TrackResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // With exactly six fields, the title is empty.
            result.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statisticsUrl(uri)).openConnection();
            // SHOUTcast answers browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are ten seconds, so an unreachable or silent server ends as
            // ERROR_NO_CONNECTION instead of holding the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any final status other than 200 counts as ERROR_HTTP_STATUS.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorState = ERROR_HTTP_STATUS;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // The size is checked before each write, so the page stops at most one 4 KiB
                // buffer past 64 KiB, and a server that sends audio here cannot fill memory.
                while ((count = in.read(buffer)) >= 0 && page.size() < 65536) {
                    page.write(buffer, 0, count);
                }
            }
            // ISO-8859-1 maps every byte to a character, so decoding never fails, and the ASCII
            // digits read the same either way.
            TrackResult result = parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
            if (result == null) {
                errorState = ERROR_BAD_PAGE;
            }
            return result;
        } catch (IOException e) {
            errorState = ERROR_NO_CONNECTION;
            return null;
        } finally {
            // disconnect runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // On failure the listener hears the error first and then gets the shared empty result, so
        // each task makes exactly one onTrackLoaded call.
        if (result == null) {
            listener.onTrackError(uri, errorState);
            listener.onTrackLoaded(TrackResult.empty());
        } else {
            listener.onTrackLoaded(result);
        }
    }
}
