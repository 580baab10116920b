package com.sollania.animemusicostnightcore;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it shows a notification while it works. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground must follow startForegroundService soon. It runs here on the main
        // thread, before the intent waits its turn on the worker thread.
        showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of the cache's services that are started with startForegroundService. */
    static void showForegroundNotification(Service service) {
        // The channel "audio_cache" must exist on API 26 and up for this notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * Writes the map to the app's private file of that name. The updater writes these files too,
     * so one write runs at a time and no two leave their bytes mixed in one file.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE truncates the file, so a shorter map leaves no stale lines behind.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
        // Only a map registered under this name can be saved. With none, the reply is ERROR and
        // the file is left as it was.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The reply echoes the request's extras, so FILENAME comes back with it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
