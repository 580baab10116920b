package com.sollania.animemusicostnightcore;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it: the state of each cached track, downloads and
 * deletes, and which cache file is current.
 */
public interface CacheController {
    /**
     * Receives the status changes of a single cached item, named by its key.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }

    /**
     * Every per-item method names the item by the URI its track comes from.
     */
    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.DownloadStatus status);

    void setItemStatus(String fromUri, CacheItem.DownloadStatus status);

    void setItemDownloaded(String fromUri, boolean downloaded);

    void setCurrentFile(String filename);

    void preloadFile(String filename);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    String getFileName(String fromUri);
}
