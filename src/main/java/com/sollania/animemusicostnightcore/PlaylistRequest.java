/*
 * Downloads a playlist on a new thread, collects its stream URLs line by line, and posts the
 * outcome to the main looper as one runnable. For PLS, only the value after FileN= is kept. For
 * any other format, every non-blank line that does not start with # is kept.
 */
package com.sollania.animemusicostnightcore;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a .pls or .m3u playlist over HTTP off the main thread and reports its streams on the
 * main thread. A failure calls onError, then onPlaylistResult with an empty result.
 */
public class PlaylistRequest {
    public interface PlaylistCallback {
        void onPlaylistResult(PlaylistResult result);

        void onError(String message, int code);
    }

    static final int ERROR_REQUEST_FAILED = -1;
    static final int ERROR_NO_STREAMS = -3;

    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)^File\\d+=(.+)$");

    private final String url;
    private final PlaylistCallback callback;

    public PlaylistRequest(String url, PlaylistCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void start() {
        new Thread(this::fetch, "PlaylistRequest").start();
    }

    private void fetch() {
        PlaylistResult result = new PlaylistResult();
        String error = null;
        int code = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A status of 400 or more makes getInputStream throw, which lands in the catch below
            // as ERROR_REQUEST_FAILED.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // The format is guessed from the URL alone and without regard to case.
                // "list.PLS?x=1" counts as PLS, and a PLS file served from a URL without ".pls" is
                // read as M3U.
                boolean pls = url.toLowerCase(Locale.US).contains(".pls");
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    Matcher entry = PLS_ENTRY.matcher(line);
                    if (pls && entry.matches()) {
                        result.streams.add(entry.group(1).trim());
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        result.streams.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // An empty list counts as an error even when the fetch itself worked.
            if (result.streams.isEmpty()) {
                error = "The playlist lists no stream: " + url;
                code = ERROR_NO_STREAMS;
            }
        } catch (IOException e) {
            error = "Unable to fetch the playlist " + url + ": " + e.getMessage();
            code = ERROR_REQUEST_FAILED;
        }
        // Copied into locals that are assigned once, as the lambda requires.
        String message = error;
        int errorCode = code;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (message != null) {
                callback.onError(message, errorCode);
            }
            // On any error the callback gets a fresh empty result, not the partial one, and it
            // gets it after onError.
            callback.onPlaylistResult(message != null ? new PlaylistResult() : result);
        });
    }
}
