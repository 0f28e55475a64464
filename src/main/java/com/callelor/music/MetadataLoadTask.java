package com.callelor.music;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the statistics of a live stream from the 7.html page of the server that serves the stream
 * (same scheme, host and port). Executed with the stream URL.
 */
public class MetadataLoadTask extends TrackInfoTask<String, DownloadResult> {

    public interface PlaylistListener {
        void onResult(DownloadResult result);

        /**
         * Called before onResult when the statistics could not be read. html is the stream URL
         * the task was executed with. code -1: the server did not answer with a 7.html page (or
         * the URL is malformed); -3: the page could not be parsed; -2: network error.
         */
        void onError(String html, int code);
    }

    private static final int TIMEOUT_MILLISECS = 15000;

    private final PlaylistListener listener;
    private String url;
    private int error;

    public MetadataLoadTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Without a browser-like agent the server sends the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            StringBuilder html = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    html.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            DownloadResult result = parse(html.toString());
            if (result == null) {
                error = -3;
            }
            return result;
        } catch (MalformedURLException e) {
            error = -1;
            return null;
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; the song title may itself hold commas. Null when the page does not parse.
     */
    private static DownloadResult parse(String html) {
        int start = html.indexOf("<body>");
        if (start < 0) {
            return null;
        }
        start += "<body>".length();
        int end = html.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        String[] fields = html.substring(start, end).replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new DownloadResult(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (error != 0) {
            listener.onError(url, error);
        }
        // Always answered, so the screen closes its progress dialog.
        listener.onResult(result != null ? result : DownloadResult.empty());
    }
}
