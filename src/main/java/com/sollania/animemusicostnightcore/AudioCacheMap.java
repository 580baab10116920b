/*
 * Tracks the audio cache's items by URI in a LinkedHashMap kept in access order, so its eldest
 * entry is the least recently used. Writes go through item(), which creates missing entries; reads
 * go through getItem(), which never stores anything. Once a put takes the size past capacity, the
 * eldest entry is dropped and its file deleted, and deleteCallback hears of it. Status changes are
 * passed to statusListener. write and read persist the map as tab-separated lines, one per item.
 */
package com.sollania.animemusicostnightcore;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's items keyed by URI, at most capacity of them. Adding one past that drops the
 * least recently used item and deletes its file.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    /**
     * With capacity 0, each put makes the new entry the eldest and removes it at once, so this map
     * stays empty; a write through item() lands on an object the map no longer holds.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Plain public fields: whatever is assigned at the moment of a call is used.
     */
    public CacheController.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, selects access order: both get and put move a key to the end,
        // so reads through getItem also refresh an item.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put. For example, with capacity 3, adding a fourth new URI
                // gives size 4 > 3, so the eldest entry goes.
                if (size() <= capacity) return false;
                String path = pathOf(eldest.getValue());
                // An item with no file name is evicted silently, with no delete and no callback.
                if (path.length() > 0) {
                    // A file that is already gone counts as a successful delete; otherwise
                    // File.delete's result is reported.
                    boolean success = !new File(path).exists() || new File(path).delete();
                    // Read through the outer field when the eviction happens, so a callback
                    // assigned after construction is still used.
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * First write to a URI stores a new empty item; that put can evict another entry.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A miss returns a fresh empty item that is not stored, so reads never grow the map or evict
     * anything.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Any listener runs on the calling thread, after the item has been updated.
     */
    public void setStatus(String uri, CacheItem.DownloadStatus status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * Progress is set before the status, so a listener reacting to the status already sees the new
     * progress.
     */
    public void setProgressStatus(String uri, int progress, CacheItem.DownloadStatus status) {
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public CacheItem.DownloadStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * Needs both the downloaded flag and a non-empty file name; whether the file still exists is
     * checked by callers such as AudioService.sourceOf.
     */
    public boolean isCached(String uri) {
        return isDownloaded(uri) && getFileName(uri).length() > 0;
    }

    /**
     * The app's own folder on external storage; the map has no Context to ask for it.
     */
    public String getDirectory() {
        // For example, this resolves to the external storage root followed by
        // Android/data/com.sollania.animemusicostnightcore/files/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    /**
     * The name the URI's file goes by, behind a hash of the whole URI so that two URIs never share
     * a file.
     */
    public String createFileName(String uri) {
        // %08x prints the hash as eight hex digits, so a URI hashing to 255 gets the prefix
        // 000000ff-, followed by the name URLUtil guesses from the URI.
        return String.format(Locale.US, "%08x-%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
    }

    public String getPath(String uri) {
        return pathOf(getItem(uri));
    }

    private String pathOf(CacheItem item) {
        // An empty file name yields an empty path, which callers treat as having no file.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    /**
     * Copies the other map's items into this one; the other's items win.
     */
    public void merge(AudioCacheMap other) {
        // Holds the other map's lock for the whole loop and this map's lock for each put. The same
        // CacheItem objects end up held by both maps, and each put may evict from this map.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                synchronized (this) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * One line an item: URI, file name, downloaded, status and progress, separated by tabs.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller keeps ownership of the stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Entries are written eldest first; read inserts them in file order, which restores the
        // same least-recently-used order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The status is stored by its enum name so that valueOf can read it back.
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t"
                    + item.status.name() + "\t" + item.progress + "\n");
        }
        writer.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        // The map gets the default capacity. A file with more lines than that keeps only its last
        // ones, and deletes the files of the earlier ones as they are evicted.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // With limit -1, trailing empty fields are kept, so a line as write produced it always
            // splits into exactly five fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) throw new IOException("Malformed audio cache line: " + line);
            CacheItem item = cacheMap.item(fields[0]);
            item.fileName = fields[1];
            // parseBoolean never throws: any text but "true", ignoring case, reads as false.
            item.downloaded = Boolean.parseBoolean(fields[2]);
            try {
                item.status = CacheItem.DownloadStatus.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed audio cache line: " + line, e);
            }
        }
        return cacheMap;
    }
}
