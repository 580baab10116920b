package com.sollania.animemusicostnightcore;

/**
 * One track in the audio cache: the name of its file in the cache directory, whether its download
 * finished, its download status and progress.
 */
public class CacheItem {
    public enum DownloadStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public DownloadStatus status = DownloadStatus.READY;
    public int progress;

    /**
     * A fresh item has an empty file name, is not downloaded, has status READY and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
