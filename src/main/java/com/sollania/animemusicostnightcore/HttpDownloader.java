/*
 * Streams the body of a URL into a file in 8192-byte chunks. It first rejects any status outside
 * 200–299 and any listed MIME type, then reports the length and periodic byte counts to the
 * callback. A stop from the callback, or a read or write error, deletes the output file. The
 * connection is always disconnected.
 */
package com.sollania.animemusicostnightcore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting its progress to a callback that can stop
 * it.
 */
public final class HttpDownloader {
    public interface Callback {
        int getProgressInterval();

        /** Returns true to stop the download; the partial file is then removed. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {}

    public static void download(String uri, File out, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            // Only the part before any parameters counts, so "text/html; charset=UTF-8" gives
            // "text/html". A missing header gives an empty string, which the list can also match.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLengthLong is -1 when the server sends no length, and that value is passed
            // on as it is.
            callback.setTotalBytes(connection.getContentLengthLong());

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream output = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextProgress = callback.getProgressInterval();
                for (int n = in.read(buffer); n >= 0 && !stopped; n = in.read(buffer)) {
                    output.write(buffer, 0, n);
                    bytes += n;
                    // Progress is reported when an interval is crossed, not at each chunk. With an
                    // interval of 100000 and full chunks, the first report comes after 13 chunks
                    // at 106496 bytes, and the next threshold becomes 206496.
                    if (bytes >= nextProgress) {
                        nextProgress = bytes + callback.getProgressInterval();
                        stopped = callback.onProgress(bytes);
                    }
                }
            } catch (IOException e) {
                out.delete();
                throw e;
            }
            if (stopped) {
                out.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
