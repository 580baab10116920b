/*
 * Downloads a URI to a file on an IntentService worker thread and reports each stage through local
 * broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. The caller's extras are
 * copied onto every broadcast. Cancel intents are handled in onStartCommand on the main thread as
 * they arrive. A cancel for the running URI sets the volatile cancelled flags that the worker
 * checks. A cancel for another URI is parked in cancelRequests until that download is dequeued.
 * fromUri, timestamp, cancelled and progressListener are shared between the two threads.
 */
package com.sollania.animemusicostnightcore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag from the
     * main thread.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * cancelled, fromUri and timestamp describe the download the worker is running and are read by
     * onStartCommand.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    // Cancel requests for queued downloads, by URI, with the request's timestamp.
    private final Map<String, Long> cancelRequests = Collections.synchronizedMap(new HashMap<String, Long>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null uri or path, or after an IOException, which has already been
     * broadcast as ERROR. A null guessed name throws IllegalArgumentException instead.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File result = null;
        if (uri == null) return result;
        if (toPath == null) return result;

        File outFile;
        File target = new File(toPath);
        if (target.isDirectory()) {
            // For example, a uri ending in /song.mp3 with a directory target gives
            // directory/song.mp3.
            String name = URLUtil.guessFileName(uri, null, null);
            if (name == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            outFile = new File(target, name);
        } else {
            outFile = target;
        }
        // An existing file is returned without a DOWNLOADING broadcast or any network access; the
        // caller then reports it as DOWNLOADED.
        if ((!overwrite) && (outFile.exists()))
            return outFile;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock. A
                // failed acquire is only logged and the download proceeds.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String path = outFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory("android.intent.category.DEFAULT");
            // Caller extras go in first so that the FROM_URI and TO_PATH puts below override any
            // same-named keys.
            if (sourceIntent != null)
                downloadingIntent.putExtras(sourceIntent.getExtras());
            downloadingIntent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", uri);
            downloadingIntent.putExtra("com.sollania.animemusicostnightcore.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadingIntent);
            this.progressListener = new ProgressListener(uri, new Intent(sourceIntent));
            HttpDownloader.download(uri, outFile, acceptHeader, unacceptableMimeTypes, this.progressListener);
            result = outFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(uri, ex.getMessage(), sourceIntent);
        } finally {
            if ((wifiLock != null) && (wifiLock.isHeld()))
                wifiLock.release();
        }
        return result;
    }

    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null)
            localIntent.putExtras(sourceIntent.getExtras());
        localIntent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", uri);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null)
            localIntent.putExtras(sourceIntent.getExtras());
        localIntent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", uri);
        localIntent.putExtra("com.sollania.animemusicostnightcore.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer see the cancel at its next progress callback.
        this.cancelled = true;
        if (this.progressListener != null)
            this.progressListener.cancelled = true;
        super.onDestroy();
    }

    // A cancel is stale only when both timestamps are set and the request is older than the
    // download; a zero on either side never marks it stale.
    private static boolean isStale(long requestTimestamp, long downloadTimestamp) {
        // E.g. request 100 with download 200 is stale; request 300 with download 200, or request
        // 0, is not.
        return requestTimestamp != 0L && downloadTimestamp != 0L && requestTimestamp < downloadTimestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on a cancel request.
        if ("com.sollania.animemusicostnightcore.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // IntentService reuses this instance for every queued intent, so the flag from a previous
        // download must be cleared.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.sollania.animemusicostnightcore.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sollania.animemusicostnightcore.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra("com.sollania.animemusicostnightcore.extra.OVERWRITE", true);
        // Removing the entry means a parked cancel is used at most once. A stale one is discarded
        // here without effect.
        Long cancelTimestamp = cancelRequests.remove(this.fromUri);
        if (cancelTimestamp != null && !isStale(cancelTimestamp, this.timestamp))
            this.cancelled = true;
        if ((this.fromUri == null) || (toPath == null)) {
            broadcastError(this.fromUri, this.getString(R.string.error_invalid_parameters), intent);
        } else if (this.cancelled) {
            // Cancelled while it was queued: nothing is downloaded.
            broadcastCancelled(this.fromUri, intent);
        } else {
            File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked again because onStartCommand or onDestroy may cancel mid-transfer. A
            // non-null file is then reported as CANCELLED, not DOWNLOADED.
            if (this.cancelled) {
                broadcastCancelled(this.fromUri, intent);
            } else if (file != null) {
                String path = file.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null)
                    downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", this.fromUri);
                downloadedIntent.putExtra("com.sollania.animemusicostnightcore.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // download that is running now.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals("com.sollania.animemusicostnightcore.FileDownloader.action.CANCEL"))) {
                String uri = intent.getStringExtra("com.sollania.animemusicostnightcore.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.sollania.animemusicostnightcore.extra.TIMESTAMP", 0L);
                boolean isCurrent = true;
                if (isStale(requestTimestamp, this.timestamp))
                    isCurrent = false;
                // A cancel request without a URI cancels whatever is running; one for another
                // URI is kept for that download, which is cancelled when its turn comes.
                if (uri != null && (uri.length() <= 0 || !uri.equals(this.fromUri) || !isCurrent)) {
                    // Cancels dropped here without effect are those with an empty URI and stale
                    // cancels for the running URI. Any other URI is stored with its timestamp, and
                    // staleness is judged later against that download's own timestamp.
                    if (uri.length() > 0 && !uri.equals(this.fromUri))
                        cancelRequests.put(uri, requestTimestamp);
                    return super.onStartCommand(intent, flags, startId);
                }
                // Reached for a null URI, or for the running URI with a cancel that is not stale.
                this.cancelled = true;
                if (this.progressListener != null)
                    this.progressListener.cancelled = true;
                broadcastCancelled(this.fromUri, intent);
            }
        }
        // super queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts. Its own cancelled flag is set from
     * outside and returned on each callback.
     */
    final class ProgressListener implements HttpDownloader.Callback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        // Progress step: 5% of the total size, but no less than 2 MiB.
        @Override
        public final int getProgressInterval() {
            // E.g. 100 MiB total gives 5 MiB. 10 MiB gives 0.5 MiB, raised to the 2 MiB floor. A
            // total of 0, before setTotalBytes, also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05D), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned to the
            // downloader.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.sollania.animemusicostnightcore.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", fromUri);
                intent.putExtra("com.sollania.animemusicostnightcore.extra.PROGRESS_BYTES", progressBytes);
                // This is 0 until setTotalBytes has been called.
                intent.putExtra("com.sollania.animemusicostnightcore.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }
}
