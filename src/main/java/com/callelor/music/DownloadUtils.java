package com.callelor.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class DownloadUtils {
    private static final int MAX_REDIRECTS = 10;

    private DownloadUtils() {
    }

    interface ProgressListener {
        /** Bytes between onProgress calls; asked after setTotalBytes. */
        int getProgressInterval();

        /** The content length, or -1 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Bytes read so far; returns true to cancel the download. */
        boolean onProgress(long progress);
    }

    /**
     * Fetches an http(s) URL into toFile. The data goes to toFile + ".part", renamed to toFile once
     * complete, so toFile exists only as a whole file. A cancel (onProgress returning true) deletes
     * the partial file and returns normally. Every failure, including an error response and an
     * unacceptable content type, is thrown as an IOException whose message describes it.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(fromUri, acceptHeader);
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + connection.getURL());
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            int interval = listener.getProgressInterval();

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reported = 0;
                    int n;
                    while (!cancelled && ((n = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes >= reported + interval) {
                            cancelled = listener.onProgress(bytes);
                            reported = bytes;
                        }
                    }
                    // The last report gives the final count and a last chance to cancel.
                    if (!cancelled && (bytes != reported)) {
                        cancelled = listener.onProgress(bytes);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!cancelled && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
        } catch (RuntimeException e) {
            throw new IOException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Left over only after a cancel or a failure.
            partFile.delete();
        }
    }

    /**
     * Opens fromUri, following redirects itself: HttpURLConnection does not follow one that
     * changes the protocol (http to https).
     */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            String protocol = url.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new IOException("Not an http(s) URL: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if ((code < 300) || (code > 399) || (location == null)) {
                return connection;
            }
            connection.disconnect();
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + fromUri);
            }
            url = new URL(url, location);
        }
    }
}
