/*
 * Records a finished download in a named cache file on IntentService's worker thread, then saves
 * that file. For a SET_DOWNLOADED request, it takes the map AudioCacheService has registered under
 * AUDIO_CACHE_FILENAME. Failing that, it reads the file, and if there is no file it starts an
 * empty map. It marks KEY as downloaded under the file name of PATH and writes the map through
 * AudioCacheSaver.write, which is static synchronized, so this write and the saver's run one at a
 * time. The result goes out as a local broadcast carrying the request's extras.
 */
package com.sollania.animemusicostnightcore;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: the map of
 * AUDIO_CACHE_FILENAME gets KEY marked downloaded at PATH and is saved. Answers SAVED, CANCELLED
 * or ERROR with the original extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set on the main thread by onDestroy and read by the worker; volatile makes the change
     * visible.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it shows a notification while it works. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service launched with startForegroundService must call startForeground promptly, so
        // this runs on every start, before the request is queued.
        AudioCacheSaver.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a broadcast.
        if (!"com.sollania.animemusicostnightcore.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.KEY");
        String path = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is edited in place, so the change reaches everyone holding that map
            // even if the file is not written.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try (InputStream in = openFileInput(filename)) {
                    cacheMap = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // With no file yet, the download is recorded in a new empty map with the
                    // default capacity.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last path segment is kept, e.g. /dir/audio/000000ff-song.mp3 becomes
            // 000000ff-song.mp3. getPath resolves it against getDirectory, so the file is found
            // only if it lies there.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // This also notifies the map's statusListener, if it has one.
            cacheMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            // The check comes after the edits: a cancelled run has still changed a registered map
            // but leaves the file unwritten.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, cacheMap);
                result = "SAVED";
            }
        } catch (IOException e) {
            // An IOException from reading or writing leaves the result as ERROR.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.sollania.animemusicostnightcore.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
