/*
 * Keeps a cache of downloaded audio files keyed by source URI and coordinates the helper services
 * that download them, write and read the cache map, and record downloads for other caches. A
 * download starts in enqueueDownload, which sets the item QUEUED, takes a foreground slot and
 * starts FileDownloader. FileDownloaderReceiver then updates item statuses, rebroadcasts
 * AudioCache events through LocalBroadcastManager and releases the slot. When the last slot is
 * released, the map is saved if it changed and the foreground notification is removed. Saver and
 * loader results come back through their own receivers, guarded by savingFile and loadingFile.
 * Maps reach the helper services through a static filename registry, because their intents carry
 * only the filename.
 */
package com.sollania.animemusicostnightcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the CacheController methods directly through the LocalBinder from onBind.
 * Started clients send action intents that onStartCommand routes to the same methods, and helper
 * services answer through the four registered receivers.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * When non-null, it receives every status change after statusListener has stamped the update
     * time and sent the STATUS_CHANGE broadcast.
     */
    private CacheController.StatusListener listener;
    /**
     * Created in the constructor and attached to every map this service makes active, so any
     * status change marks the cache dirty and is broadcast.
     */
    private CacheController.StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the active map, empty until setCurrentFile is first called. Downloads are tagged
     * with it, and a tag that matches it makes an event "current" in FileDownloaderReceiver.
     */
    private String cacheFilename = "";
    /**
     * File a saver service is writing, or empty. It blocks a second save of the same name, and
     * saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * File the tracked loader is reading, or empty. loadFile refuses a repeat request for this
     * name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are only acted on for it.
     */
    private String loadingFile;
    /**
     * File whose load waits for the running save to end. Every saver outcome (SAVED, CANCELLED,
     * ERROR) starts this load and then clears the name.
     */
    private String pendingFilename = "";
    /**
     * Dirty tracking: the cache needs saving while lastUpdateTime is greater than lastSaveTime.
     * For example, a change at 1000, a save started at 1200 and a change at 1300 leave the cache
     * dirty after SAVED, because lastSaveTime becomes 1200 and 1300 > 1200.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Stamped when a save service is started and copied to lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Active map. It is created in the constructor, can be swapped by setCurrentCache or by a
     * merge load, and is set to null in onDestroy, after which every interface method returns its
     * default.
     */
    private AudioCacheMap cacheMap;
    /**
     * URIs of downloads that currently hold a foreground slot. The set is created on first add and
     * reset to null when it empties.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground slots taken by queued downloads. Each startForegroundNotification call
     * adds one, and decrementForeground takes one away.
     */
    private int foregroundCount;

    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so the
     * traffic stays inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Given to every map this service creates or adopts. It turns the outcome of each asynchronous
     * file deletion into a DELETED broadcast, or into an ERROR broadcast carrying the URI and a
     * message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Every call posts under the same notification id, so all downloads share one notification.
     * Each call must be paired with a later decrementForeground, or the service stays in the
     * foreground.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide registry from cache filename to map, created on the first put. It outlives any
     * single service instance, and the saver, loader and updater are handed only filenames that
     * point into it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null filename is ignored. A null map removes the entry instead of storing it,
     * since ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * SharedPreferences file holding the "notfound_<filename>" flags that preloadFile checks.
     */
    private static final String STORE_NAME = "AudioCacheService";

    /**
     * Flags a cache file as gone, so later preloadFile calls skip it. apply() writes the flag in
     * the background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences sharedPrefs = context.getSharedPreferences(STORE_NAME,
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();

            if (sharedPrefsEdit != null) {
                sharedPrefsEdit.putBoolean("notfound_" + filename, true);
                sharedPrefsEdit.apply();
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service constructs.
     */
    static int defaultCapacity() { return 1024; }

    /**
     * Starts the saver service for one map. A request for the file already being saved is dropped,
     * but any change made after that save began stays dirty and is picked up by a later
     * saveIfModified.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) return;

        // Already saving this file?
        if (filename.equals(this.savingFile)) return;

        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the service starts, so the saver can look it up from the
        // filename extra alone.
        AudioCacheService.putCacheMap(filename, cacheMap);

        serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.FILENAME", filename);
        this.savingFile = filename;
        // Recorded before the service starts. The SAVED handler copies this value into
        // lastSaveTime, so changes made during the write still count as unsaved.
        this.saveStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on API 26 and above and startService below;
        // on newer platforms the started service must then call startForeground promptly.
        android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Switches the active map to the given file. An unknown name gets a new map that is
     * registered right away and filled by an async load; when loading, it starts with the
     * in-memory entries. A known map takes over this service's callbacks.
     */
    private void setCurrentCache(String filename, boolean loading) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(
                    AudioCacheService.defaultCapacity(), deleteCallback);
            if (loading && this.cacheMap != null) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
            this.cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            // The new map is already registered and active, so entries arrive asynchronously. When
            // the loader's LOADED comes back for this name, setCurrentCache runs again through the
            // known-map branch.
            loadFile(filename);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;

            // Merging a map into itself is skipped. When the registry holds a different map for
            // this name, the current entries are carried into it before it becomes active.
            if (loading && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        // The name is updated in both branches, so later downloads are tagged with it even before
        // the async load completes.
        this.cacheFilename = filename;
    }

    private void saveCurrentCache(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Called when the last foreground slot is released and from onDestroy. It saves the active map
     * under cacheFilename only when something changed since the last confirmed save.
     */
    private void saveIfModified() {
        if (isSaveNeeded()) {
            saveCurrentCache(cacheFilename);
        }
    }

    /**
     * Starts the loader for a file unless the name is empty or that file is already being loaded.
     * loadingFile stays set until a loader result for this name clears it.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFile))
            return;

        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.FILENAME", filename);
        this.loadingFile = filename;
        startService(serviceIntent);

        // A load that was waiting for a save is no longer pending once it has been started
        // directly.
        if (filename.equals(this.pendingFilename)) {
            this.pendingFilename = "";
        }
    }

    /**
     * Sent by enqueueDownload when the item is cached and its file still exists, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", fromUri);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no file or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries whatever identifies the failure. deleteCallback and deleteCachedFile pass the
     * source URI here rather than a cache filename.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", fromUri);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", fromUri);
        intent.putExtra("com.sollania.animemusicostnightcore.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both stamps start at 0, so nothing needs saving until the first status change sets
     * lastUpdateTime.
     */
    private boolean isSaveNeeded() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once on first use and then reused. Later callers change only the content text and
     * progress on this same builder, so the title, icon and ongoing flag persist; the
     * "audio_cache" channel is created in onCreate on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                                                   "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present has no effect, because the ArraySet keeps one copy.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Releases one foreground slot. For example, with two downloads the count goes 2 → 1 and the
     * service stays in the foreground; the next call goes 1 → 0, saves if dirty and removes the
     * notification. The count is clamped so it cannot stay negative.
     */
    final void decrementForeground() {
        if (--foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Removing an absent URI is harmless; the set is reset to null once it becomes empty.
     */
    final void removePendingUrl(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Handles the saver service's replies. Only replies naming savingFile are acted on, and every
     * accepted outcome clears savingFile and then starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // lastSaveTime is set only when the save is confirmed, to the time the save
                // started, so a change made while the file was written still counts as unsaved. A
                // cancelled or failed save leaves the cache dirty, so it will be tried again.
                lastSaveTime = saveStartTime;

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.sollania.animemusicostnightcore.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                savingFile = "";

                // The waiting load starts only after the save has ended, whichever way it ended.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFile = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save reports a generic error and leaves the cache dirty, so a later
                    // save retries it.
                    broadcastError();
                    savingFile = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Plain loads are tracked through loadingFile and the active name.
     * Loads flagged MERGE_AND_DELETE come from preloadFile and fold another cache file into the
     * active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean mergeAndDelete;

            if ("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // Defaults to false, so a reply without the flag is treated as a plain load.
                mergeAndDelete = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    boolean deleted = false;

                    // The loaded map must be in the registry under its own name. If it is missing,
                    // or the name is the active file, nothing changes and no LOADED is
                    // rebroadcast.
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(cacheFilename)) {
                        AudioCacheMap filenameCacheMap = AudioCacheService.getCacheMap(filename);

                        if (filenameCacheMap != null) {
                            filenameCacheMap.deleteCallback = deleteCallback;
                            filenameCacheMap.statusListener = statusListener;

                            // The active entries are merged into the loaded map, which then
                            // replaces the active map while keeping the active name.
                            if (filenameCacheMap != cacheMap &&
                                    cacheMap != null) {
                                filenameCacheMap.merge(cacheMap);
                            }

                            cacheMap = filenameCacheMap;

                            // Registers the merged map under the active name, replacing the map
                            // that was there.
                            AudioCacheService.putCacheMap(cacheFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the preloaded cache file is kept.
                            File cacheFile = getFileStreamPath(filename);
                            String cacheFilePath = cacheFile.getAbsolutePath();

                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean result) {
                                                // the result of deleting the merged file is ignored
                                            }
                                        });
                                deleteTask.execute(cacheFilePath);
                            }

                            // Flagged so preloadFile never tries to load this file again, whether
                            // or not the deletion succeeds.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);

                            // The preloaded name is dropped from the registry because its entries
                            // now live under the active name.
                            if (filename != null && filename.length() > 0) {
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                            }

                            deleted = true;
                        }
                    }

                    if (deleted) {
                        // Stamped so the merged result counts as unsaved and is written at the
                        // next save.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(cacheFilename)) {
                    // Passing true merges the current in-memory entries into the loaded map when
                    // the registry now holds a map different from the active one.
                    setCurrentCache(filename, true);

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if ("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.MERGE_AND_DELETE", false);

                // Errors from preloads are dropped silently. Only the tracked plain load reports
                // an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads made for a cache other than
     * the active one. The KEY extra carries the source URI and PATH the file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;

            if ("com.sollania.animemusicostnightcore.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY", false);

                // Sending the autoplay PendingIntent fails with CanceledException once its creator
                // has cancelled it; that case is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException exe) {}
                    }
                }

                // DOWNLOADED is broadcast in both branches. Only a URI that still holds a
                // foreground slot also releases it.
                if (isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    decrementForeground();
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.sollania.animemusicostnightcore.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Cancellation and error replies only release a slot; they send no broadcast of
                // their own.
                if (isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    decrementForeground();
                }
            } else if ("com.sollania.animemusicostnightcore.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingUrl(fromUri);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. "current" is true when the download was tagged with the
     * active cache name. The DOWNLOADING, PROGRESS, CANCELLED and ERROR branches drop an event
     * unless it is current or the active map already reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            String action = intent.getAction();

            String audioCacheFilename =
                    intent.getStringExtra("com.sollania.animemusicostnightcore.extra.AUDIO_CACHE_FILENAME");
            boolean current = audioCacheFilename != null &&
                    audioCacheFilename.equals(cacheFilename);

            if ("com.sollania.animemusicostnightcore.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.isDownloaded(fromUri)) {
                    return;
                }
                toPath = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.TO_PATH");
                // The active map's statusListener turns this status change into a STATUS_CHANGE
                // broadcast and marks the cache dirty.
                cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                // Normally already added by enqueueDownload; the set ignores the duplicate.
                addPendingDownload(fromUri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.sollania.animemusicostnightcore.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            if ("com.sollania.animemusicostnightcore.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // The active map is updated either for its own downloads or for URIs it already
                // knows as downloaded.
                if (current || cacheMap.isDownloaded(fromUri)) {
                    toPath = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.TO_PATH");

                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exe) {}
                        }
                    }

                    // Computed before removePendingUrl, since the removal would make isPending
                    // false. A current download is treated as holding a slot even when the URI is
                    // no longer in the set.
                    boolean holdsSlot = current || isPending(fromUri);
                    removePendingUrl(fromUri);
                    broadcastDownloaded(fromUri, toPath);

                    if (holdsSlot) {
                        decrementForeground();
                    }
                }

                // A download tagged with another cache is handed to AudioCacheUpdater, which
                // records it in that cache. This needs a non-empty cache name, URI and path;
                // otherwise it is dropped.
                if (!current) {
                    toPath = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.TO_PATH");

                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent(
                                "com.sollania.animemusicostnightcore.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // putExtras copies every extra from the downloader broadcast,
                            // including AUTOPLAY_INTENT, onto the updater request.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        // Autoplay has already run above when the active map knows the URI.
                        if (cacheMap.isDownloaded(fromUri)) {
                            updaterIntent.removeExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY");
                        }

                        // The cache name, KEY and PATH are the fields AudioCacheUpdater reads; its
                        // SAVED reply returns KEY and PATH, which AudioCacheUpdaterReceiver uses.
                        updaterIntent.putExtra(
                                "com.sollania.animemusicostnightcore.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.sollania.animemusicostnightcore.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.sollania.animemusicostnightcore.extra.PATH", toPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                                                                                       updaterIntent);
                    }
                }
            } else if ("com.sollania.animemusicostnightcore.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.isDownloaded(fromUri)) {
                    return;
                }

                // Missing extras default to 0. Progress is shown on the same notification id the
                // foreground slot uses, so it updates the shared notification.
                long progress = intent.getLongExtra("com.sollania.animemusicostnightcore.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.sollania.animemusicostnightcore.extra.TOTAL_BYTES", 0);
                String filename = "";
                toPath = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.TO_PATH");

                // The notification shows only the last path segment, for example
                // "/data/cache/a1.mp3" → "a1.mp3". A path with no separator is shown whole, and a
                // null path shows an empty text.
                if (toPath != null) {
                    int slash = toPath.lastIndexOf('/');

                    if (slash < 0) {
                        slash = toPath.lastIndexOf('\\');
                    }

                    if (slash >= 0) {
                        filename = toPath.substring(slash + 1);
                    } else {
                        filename = toPath;
                    }
                }

                // The third argument false makes the bar determinate, with totalBytes as its
                // maximum and progress as its current value.
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)progress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.sollania.animemusicostnightcore.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.isDownloaded(fromUri)) {
                    return;
                }

                // The status is recorded even when the URI holds no slot. The slot, if any, is
                // released afterwards.
                cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);

                if (isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    decrementForeground();
                }
            } else if ("com.sollania.animemusicostnightcore.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.isDownloaded(fromUri)) {
                    return;
                }

                cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.ERROR_MESSAGE");

                // A non-empty downloader message is sent in the FILE extra of the ERROR broadcast;
                // without one, FILE is empty.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.sollania.animemusicostnightcore.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastError();
                }

                if (isPending(fromUri)) {
                    removePendingUrl(fromUri);
                    decrementForeground();
                }
            }
        }
    }

    /**
     * Runs before onCreate, so the map and listener exist from the start. broadcastManager is not
     * assigned until onCreate, so statusListener can only send broadcasts after that point.
     */
    public AudioCacheService() {
        super();

        cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);

        statusListener = new CacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.DownloadStatus status) {
                // Every status change on an attached map marks the cache dirty, which
                // saveIfModified later checks against lastSaveTime.
                lastUpdateTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.sollania.animemusicostnightcore.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.sollania.animemusicostnightcore.extra.STATUS", status.name());
                intent.putExtra("com.sollania.animemusicostnightcore.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);

                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Each bind returns a new LocalBinder wrapping this same instance, so all bound clients share
     * one service state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager and notification channel, makes sure an active map with the
     * status listener exists, and registers the four receivers. Each registration is guarded by a
     * null check, so repeated setup does not register twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older devices the builder's channel id
        // is not used by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                                            getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the channel's notifications on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced, so status changes always go to a writable map that owns
        // deleteCallback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sollania.animemusicostnightcore.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            // Registration also resets savingFile, so a fresh instance does not refuse saves for a
            // stale name.
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sollania.animemusicostnightcore.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sollania.animemusicostnightcore.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Returns an empty string once the service has been destroyed.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no helper reply changes state during teardown. The
     * final save runs while the map still exists; the map then keeps its registry entry but loses
     * its links to this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save still works after the receivers are gone, because the map is placed in
        // the static registry for the saver, but its SAVED reply is no longer received by this
        // instance.
        saveIfModified();

        if (cacheMap != null) {
            // The map may stay reachable through the registry, so its callbacks are cleared to
            // stop it from calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;
        super.onDestroy();       
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);       
    }

    /**
     * Routes started-service actions to the CacheController methods. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless start intents are still
     * waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fromUri;

        // START only brings the service up, with its receivers registered, so later binds and
        // broadcasts find it running.
        if (action.equals("com.sollania.animemusicostnightcore.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.sollania.animemusicostnightcore.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");

            // An empty FILENAME falls back to the active name. With both empty, saveCache ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    filename = cacheFilename;
                }
            }

            // ONLY_IF_CHANGED true skips the save when nothing has changed since the last
            // confirmed save; without it the save always runs.
            if (!intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.ONLY_IF_CHANGED", false) ||
                    isSaveNeeded()) {
                saveCurrentCache(filename);
            }

        } else if (action.equals("com.sollania.animemusicostnightcore.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FILENAME");

            // Same fallback to the active name as SAVE_CACHE; loadFile ignores an empty result.
            if (filename == null || filename.length() == 0) {
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    filename = cacheFilename;
                }
            }

            loadFile(filename);

        } else if (action.equals("com.sollania.animemusicostnightcore.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.sollania.animemusicostnightcore.AudioCache.action.DOWNLOAD")) {
            fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY", false);

            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped here; failures are visible to clients only through
            // status changes or their absence.
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.sollania.animemusicostnightcore.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These setters act on the active map and do nothing once onDestroy has cleared it.
     */
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(
            String fromUri, int progress, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * The same name is a no-op. On the first call, when no active name is set yet, entries
     * gathered before a name existed are merged into the file's map. Otherwise the outgoing map is
     * registered and saved under its own name, and the switch happens without merging.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(cacheFilename)) {
                    return;
                }

                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }

                AudioCacheService.putCacheMap(cacheFilename, cacheMap);
                saveCurrentCache(cacheFilename);
            }

            setCurrentCache(filename, false);
        }
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE, so its entries are folded into
     * the active cache and the file is then removed. Files flagged as not found and the active
     * file are skipped, and loadingFile does not track these loads.
     */
    @Override
    public final void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename != null && filename.length() > 0) {
                SharedPreferences sharedPrefs =
                        getSharedPreferences(AudioCacheService.STORE_NAME, Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(cacheFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.FILENAME", filename);
                serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false when the map is gone, the URI is empty, or there is no connectivity.
     * overwrite true skips the cached-file check and downloads again.
     */
    @Override
    public final boolean enqueueDownload(
            String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Already downloading?
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);

                    // A cached entry whose file is missing on disk is downloaded again instead of
                    // being reported as present.
                    if (new File(toPath).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }

                // With no connectivity, nothing is queued and no foreground slot is taken, so no
                // decrementForeground is owed.
                if (!ConnectivityUtils.isAvailable()) {
                    return false;
                } else {
                    // Only a download that is really queued holds a foreground slot.
                    startForegroundNotification(getNotificationBuilder()
                                                    .setContentText("")
                                                    .build());
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                    File cacheDirectory = new File(cacheMap.getDirectory());
                    // The cache directory is created before the downloader writes into it; if it
                    // already exists, mkdirs does nothing.
                    cacheDirectory.mkdirs();

                    // The file name is stored before getPath is read below, so TO_PATH is taken
                    // after the new name is set.
                    String filename = cacheMap.createFileName(fromUri);
                    cacheMap.setFileName(fromUri, filename);

                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.TO_PATH", cacheMap.getPath(fromUri));
                    serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY", autoplay);
                    // The tag travels with the download and comes back in each FileDownloader
                    // broadcast, where it decides whether the event is "current".
                    serviceIntent.putExtra(
                            "com.sollania.animemusicostnightcore.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    serviceIntent.putExtra(
                            "com.sollania.animemusicostnightcore.extra.TIMESTAMP", System.currentTimeMillis());

                    if (pendingIntent != null) {
                        serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.AUTOPLAY_INTENT", pendingIntent);
                    }

                    serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.OVERWRITE", false);

                    // Responses of type text/html are rejected, so the downloader is asked not to
                    // save pages of that type as audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");

                    serviceIntent.putStringArrayListExtra(
                            "com.sollania.animemusicostnightcore.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(serviceIntent);
                    // Recorded after the service starts. The slot was taken above, and is released
                    // when a DOWNLOADED, CANCELLED or ERROR event arrives for this URI.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean download(String fromUri) {
        // Plain download: a cached file is reused, and there is no autoplay.
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // A cancel is sent only for QUEUED or DOWNLOADING items. The foreground slot is released
        // when the downloader answers with CANCELLED, not here.
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.DownloadStatus status = cacheMap.getStatus(fromUri);

                if (status == CacheItem.DownloadStatus.QUEUED ||
                        status == CacheItem.DownloadStatus.DOWNLOADING) {
                    Intent serviceIntent = new Intent(
                            "com.sollania.animemusicostnightcore.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.sollania.animemusicostnightcore.extra.TIMESTAMP", System.currentTimeMillis());
                    serviceIntent.putExtra(
                            "com.sollania.animemusicostnightcore.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Returns true for any cached URI, even when its path is empty. Returns false when the URI is
     * not cached, has no connectivity, or the map is gone. An existing file is deleted
     * asynchronously and the result is broadcast; a missing file only has its entry reset, with no
     * broadcast.
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (ConnectivityUtils.isAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        String path = cacheMap.getPath(fromUri);

                        if (path != null && path.length() > 0) {
                            File outputFile = new File(path);
                            if (outputFile.exists()) {
                                // Held here, as the service's map is dropped when it is destroyed.
                                AudioCacheMap deletingMap = cacheMap;
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean result) {
                                                // On success the entry stays in the map but is
                                                // marked not downloaded and READY, so a later
                                                // download can fetch it again.
                                                if (result) {
                                                    deletingMap.setDownloaded(fromUri, false);
                                                    deletingMap.setStatus(fromUri,
                                                            CacheItem.DownloadStatus.READY);
                                                    broadcastDeleted(fromUri, path);
                                                } else {
                                                    broadcastErrorMessage(fromUri,
                                                            getString(R.string.unable_to_delete_file,
                                                                    path));
                                                }
                                            }
                                        });
                                deleteTask.execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                            }
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // After onDestroy, the lookup methods return these defaults: CacheItem.empty(), false, or
        // an empty string.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }
}
