/*
 * Holds a playlist's details, playback position and tracks, with a builder that assembles one and
 * a loader that stores one as two lines in the app's private files. Loading takes two calls in
 * order: open reads the saved time and leaves the reader positioned, then readPlaylist parses the
 * JSON line into a builder and closes the reader. Writing goes to a .tmp file that replaces the
 * target only when the write was neither cancelled nor failed. Loader and builder both take
 * cancellation through volatile flags checked once per track, so another thread can stop them
 * partway through the list.
 */
package com.sollania.animemusicostnightcore;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's playlist: its details, its playback state and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description = "";
    public String artwork = "";
    public String artist = "";
    public String category = "";
    public boolean shuffleMode;
    public int repeatMode;
    public int trackIndex;
    public int trackPosition;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist in the app's private files: a first line with the time it was
     * saved, then the playlist as JSON.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        /** Makes a running read or write stop early when set to CANCEL. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file that open read was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * This is null when the loader is made with the no-argument constructor, so that loader is
         * only fit for reading, since write reads this field.
         */
        private final Playlist playlist;
        private BufferedReader reader;
        /**
         * These flags mark a running read or write. isCancelled turns cancelMode into cancelled
         * only while one of them is set.
         */
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header of the file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            reading = true;
            try {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
                // A missing first line reads as null, which String.valueOf turns into "null".
                // Parsing that fails, so an empty file is reported as not a playlist file.
                timestamp = Long.parseLong(String.valueOf(reader.readLine()));
            } catch (NumberFormatException e) {
                end(true);
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                end(true);
                throw e;
            }
            // cancelled is taken from cancelMode as it stands once the header is read. A cancel
            // asked for before open ends therefore makes readPlaylist return null, and a NONE here
            // clears a cancelled flag left from earlier use.
            cancelled = cancelMode == CancelMode.CANCEL;
        }

        /** Reads the playlist of the opened file; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // open must have succeeded first, because this reads the next line from the reader
                // open left. An absent line becomes "null", which JSONObject rejects, so it ends
                // as the same IOException as bad JSON.
                JSONObject json = new JSONObject(String.valueOf(reader.readLine()));
                // id, title and tracks are required, and each track needs a url. The other keys
                // fall back to empty strings, false or 0.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("title"));
                builder.description = json.optString("description");
                builder.artwork = json.optString("artwork");
                builder.artist = json.optString("artist");
                builder.category = json.optString("category");
                builder.shuffleMode = json.optBoolean("shuffleMode");
                builder.repeatMode = json.optInt("repeatMode");
                builder.trackIndex = json.optInt("trackIndex");
                builder.trackPosition = json.optInt("trackPosition");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                // A cancel stops adding tracks but still closes the reader as a success. The
                // partial list is then dropped by returning null.
                end(false);
                return cancelled ? null : builder.build();
            } catch (JSONException e) {
                end(true);
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Saves the playlist this loader was given; a cancelled write leaves the old file. */
        public void write(Context context, String fileName) throws IOException {
            writing = true;
            // Writing to a .tmp name first keeps fileName whole while the write runs; only the
            // rename at the end swaps the new file in.
            String tempName = fileName + ".tmp";
            try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("artist", playlist.artist).put("category", playlist.category)
                        .put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
                        .put("trackIndex", playlist.trackIndex).put("trackPosition", playlist.trackPosition);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.tracks.size() && !isCancelled(); i++) {
                    AudioItem track = playlist.tracks.get(i);
                    tracks.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("tracks", tracks);
                // The first line is the save time in milliseconds, the form open reads back into
                // timestamp. The second line is the whole playlist as one JSON line.
                out.write((System.currentTimeMillis() + "\n" + json + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                // A failure clears writing and sets failed before rethrowing. JSONException is
                // wrapped, so callers only ever see IOException.
                writing = false;
                failed = true;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            writing = false;
            // A cancelled write, which still put a partial track list into the .tmp file, is
            // thrown away here, and so is a .tmp file that could not be renamed.
            if (cancelled || !context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
                context.deleteFile(tempName);
            }
        }

        private void end(boolean failure) {
            reading = false;
            failed = failure;
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        public boolean isCancelled() {
            // A cancel asked for while nothing is reading or writing is not recorded here. open,
            // or the next running write loop, picks it up.
            if (cancelMode == CancelMode.CANCEL && (reading || writing)) {
                cancelled = true;
            }
            return cancelled;
        }

        public boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a playlist from its details and the tracks added to it.
     */
    public static class PlaylistBuilder {
        public String description = "";
        public String artwork = "";
        public String artist = "";
        public String category = "";
        public boolean shuffleMode;
        public int repeatMode;
        public int trackIndex;
        public int trackPosition;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends one track for each file, with the title, description and type at its index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // running is true only during this loop. A cancel stops it after the current track and
            // keeps the tracks already added.
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String at(String[] values, int index) {
            // Shorter arrays are padded with empty strings: with three files and two titles, the
            // third track gets the title "".
            return index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.artist = artist;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.trackIndex = trackIndex;
            playlist.trackPosition = trackPosition;
            playlist.tracks.addAll(tracks);
            // pending goes false after the first build. build can be called again, and each call
            // returns a playlist with its own track list.
            pending = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** True until the playlist is built. */
        public boolean isPending() {
            return pending;
        }
    }
}
