/*
 * Loads one saved audio cache file on IntentService's worker thread, one request at a time. It
 * opens the private file named by the FILENAME extra, parses it with AudioCacheMap.read and
 * registers the map with AudioCacheService, unless the service is being destroyed. It then sends
 * the outcome as a local broadcast whose action ends in the result word.
 */
package com.sollania.animemusicostnightcore;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME, registers its map under that name and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read on the worker thread; volatile makes the
     * write visible there.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cacheMap = AudioCacheMap.read(in);
            // Checked after parsing, so a map read while the service was being torn down is
            // dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as its own outcome, distinct from a read or parse
            // failure.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras(intent) copies every extra of the request onto the answer, so a receiver can
        // tell which file and which request it belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
