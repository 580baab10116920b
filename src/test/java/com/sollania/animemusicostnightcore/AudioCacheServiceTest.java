/*
 * Drives AudioCacheService end to end under Robolectric: commands go in as start intents, a local
 * TestServer serves the bytes, and the Services helper records the listed broadcasts so each step
 * can be awaited in order. The cases cover downloading, a second request for a cached track, error
 * responses, cancelling running and queued downloads, deleting, and saving, loading and preloading
 * cache files, including a write that races a status change or a switch of the current file. The
 * static cache maps are reset after each test so none outlives it.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action prefixes of the three components' broadcasts; the suffixes added in setUp are the
     * events the tests await or read back.
     */
    private static final String CACHE = "com.sollania.animemusicostnightcore.AudioCache.broadcast.";
    private static final String SAVER = "com.sollania.animemusicostnightcore.AudioCacheSaver.broadcast.";
    private static final String DOWNLOADER = "com.sollania.animemusicostnightcore.FileDownloader.broadcast.";

    private TestServer server;
    private Services services;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The broadcast actions handed to Services, which the tests then wait on with
        // awaitBroadcast or read with received.
        services = new Services(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED",
                DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", DOWNLOADER + "DOWNLOADED",
                SAVER + "SAVED");
        cache = services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
        services.close();
        // Clears every cache map name used here, the empty name included, so a map left in the
        // static store cannot leak into the next test.
        for (String name : new String[] {"", "cache1", "cache2", "old"}) AudioCacheService.putCacheMap(name, null);
    }

    /**
     * Sends one command: the action name is appended to the AudioCache action prefix and one
     * string extra carries its argument.
     */
    private void command(String action, String extra, String value) {
        services.start(new Intent("com.sollania.animemusicostnightcore.AudioCache.action." + action, null,
                cache, AudioCacheService.class).putExtra("com.sollania.animemusicostnightcore.extra." + extra, value));
    }

    /**
     * Starts a download, blocks until DOWNLOADED, then returns the path the service now maps the
     * URL to.
     */
    private String download(String url) {
        command("DOWNLOAD", "FROM_URI", url);
        services.awaitBroadcast(CACHE + "DOWNLOADED");
        return cache.getCachedPath(url);
    }

    @Test
    public void downloadStoresTheServedBytesAndSavesTheCache() throws Exception {
        // 3 << 20 is 3,145,728 bytes; the test expects at least one PROGRESS broadcast for a body
        // of this size.
        byte[] body = TestServer.bytes(3 << 20);
        String url = server.serve("/music/song.mp3", "audio/mpeg", 200, body);
        // With cache1 current, the finished download should be saved to that file, which is read
        // back at the end.
        cache.setCurrentFile("cache1");

        String path = download(url);

        assertNotNull(services.received(CACHE + "DOWNLOADING"));
        assertNotNull(services.received(DOWNLOADER + "PROGRESS"));
        assertEquals(path, services.received(CACHE + "DOWNLOADED").getStringExtra("com.sollania.animemusicostnightcore.extra.TO_PATH"));
        assertTrue(path.endsWith("song.mp3"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(cache.isCached(url));
        // The service has left the foreground once nothing is left to download.
        assertTrue(shadowOf(cache).isForegroundStopped());
        services.awaitBroadcast(CACHE + "SAVED");
        try (FileInputStream in = cache.openFileInput("cache1")) {
            assertTrue(AudioCacheMap.read(in).isDownloaded(url));
        }
    }

    @Test
    public void downloadOfACachedTrackMakesNoSecondRequest() {
        String url = server.serve("/song.mp3", "audio/mpeg", 200, TestServer.bytes(1000));
        download(url);

        command("DOWNLOAD", "FROM_URI", url);
        services.awaitBroadcast(CACHE + "ALREADY_IN_CACHE");

        // ALREADY_IN_CACHE answered the second command and the server counted one request, so
        // nothing was fetched again.
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anErrorPageOrAMissingFileIsAnError() {
        // An HTML page sent with 200 and an audio file sent with 404 must each end as ERROR with
        // no file at the cached path.
        for (String url : new String[] {server.serve("/page.mp3", "text/html; charset=utf-8", 200, TestServer.bytes(100)),
                server.serve("/missing.mp3", "audio/mpeg", 404, TestServer.bytes(100))}) {
            // Cleared between the two URLs so the second wait cannot be met by the first ERROR.
            services.broadcasts.clear();
            command("DOWNLOAD", "FROM_URI", url);
            services.awaitBroadcast(CACHE + "ERROR");

            assertEquals(CacheItem.DownloadStatus.ERROR, cache.getCacheItem(url).status);
            assertFalse(new File(cache.getCachedPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() {
        CountDownLatch held = new CountDownLatch(1);
        // 6 << 20 is 6,291,456 bytes; the latch passed to serve is released only after the cancel,
        // so the transfer is still open when cancelled.
        String url = server.serve("/long.mp3", "audio/mpeg", 200, TestServer.bytes(6 << 20), held);
        command("DOWNLOAD", "FROM_URI", url);
        services.awaitBroadcast(CACHE + "DOWNLOADING");
        // Waits for the first bytes on disk so the cancel hits a running download, not a queued
        // one.
        services.await(() -> new File(cache.getCachedPath(url)).length() > 0);

        cache.cancelDownload(url);
        services.awaitBroadcast(DOWNLOADER + "CANCELLED");
        held.countDown();

        services.await(() -> !new File(cache.getCachedPath(url)).exists());
        // After the partial file is gone, the item ends as CANCELLED rather than ERROR.
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancellingOneDownloadLetsTheQueuedOnesComplete() {
        // first and last are held open by latches and queued is short; the three are requested in
        // that order.
        CountDownLatch heldFirst = new CountDownLatch(1);
        CountDownLatch heldLast = new CountDownLatch(1);
        String first = server.serve("/first.mp3", "audio/mpeg", 200, TestServer.bytes(6 << 20), heldFirst);
        String queued = server.serve("/queued.mp3", "audio/mpeg", 200, TestServer.bytes(1000));
        String last = server.serve("/last.mp3", "audio/mpeg", 200, TestServer.bytes(3 << 20), heldLast);
        for (String url : new String[] {first, queued, last}) command("DOWNLOAD", "FROM_URI", url);
        services.await(() -> new File(cache.getCachedPath(first)).length() > 0);

        // queued is cancelled while it still waits behind first, then first while it transfers.
        cache.cancelDownload(queued);
        cache.cancelDownload(first);
        services.awaitBroadcast(DOWNLOADER + "CANCELLED");
        heldFirst.countDown();
        // With two cancelled, last must start, and the service stays in the foreground while it
        // runs.
        services.await(() -> cache.getCacheItem(last).status == CacheItem.DownloadStatus.DOWNLOADING);
        assertFalse(shadowOf(cache).isForegroundStopped());
        heldLast.countDown();
        services.awaitBroadcast(CACHE + "DOWNLOADED");

        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(first).status);
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(queued).status);
        assertFalse(new File(cache.getCachedPath(queued)).exists());
        // Neither cancellation is reported as a downloader error.
        assertNull(services.received(DOWNLOADER + "ERROR"));
        assertTrue(cache.isDownloaded(last));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = server.serve("/song.mp3", "audio/mpeg", 200, TestServer.bytes(1000));
        String path = download(url);

        command("DELETE", "FROM_URI", url);
        services.awaitBroadcast(CACHE + "DELETED");

        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
        // Deleting sets the item back to READY, not to a cancelled or error state.
        assertEquals(CacheItem.DownloadStatus.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillRecorded() {
        String url = server.serve("/song.mp3", "audio/mpeg", 200, TestServer.bytes(1000));
        cache.setCurrentFile("cache1");
        download(url);

        command("DELETE", "FROM_URI", url);
        // The services are torn down right after the delete is sent; the result must still reach
        // the static map for cache1.
        services.close();

        services.await(() -> !AudioCacheService.getCacheMap("cache1").isDownloaded(url));
    }

    @Test
    public void savedCacheComesBackFromItsFile() {
        // Marked before any file is current, to check it is carried into cache1 and saved there.
        cache.setItemDownloaded("http://host/early.mp3", true);
        cache.setCurrentFile("cache1");
        // cache1 has no file yet, so switching to it reports ERROR from the failed load.
        services.awaitBroadcast(CACHE + "ERROR");
        cache.setItemDownloaded("http://host/a.mp3", true);
        command("SAVE_CACHE", "FILENAME", "");
        services.awaitBroadcast(CACHE + "SAVED");

        services.broadcasts.clear();
        // Switching to cache2 starts from a map without a.mp3 and triggers another save.
        cache.setCurrentFile("cache2");
        assertFalse(cache.isDownloaded("http://host/a.mp3"));
        services.awaitBroadcast(CACHE + "SAVED");
        // Dropping the in-memory cache1 map makes the next switch read the file, which LOADED
        // confirms.
        AudioCacheService.putCacheMap("cache1", null);
        services.broadcasts.clear();
        cache.setCurrentFile("cache1");
        services.awaitBroadcast(CACHE + "LOADED");

        assertTrue(cache.isDownloaded("http://host/a.mp3"));
        assertTrue(cache.isDownloaded("http://host/early.mp3"));
    }

    /**
     * Reads url's status from the cache1 file as written so far; null when the file cannot be
     * opened or parsed.
     */
    private CacheItem.DownloadStatus savedStatus(String url) {
        try (FileInputStream in = cache.openFileInput("cache1")) {
            return AudioCacheMap.read(in).getStatus(url);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void aStatusChangedWhileTheCacheIsBeingWrittenIsSavedNextTime() throws Exception {
        String url = "http://host/a.mp3";
        cache.setCurrentFile("cache1");
        services.awaitBroadcast(CACHE + "ERROR");
        cache.setItemStatus(url, CacheItem.DownloadStatus.QUEUED);
        command("SAVE_CACHE", "FILENAME", "cache1");
        // Runs by hand the service the cache started for the save, so its write of QUEUED begins.
        services.start(shadowOf(cache.getApplication()).getNextStartedService());
        // polled by hand: services.await idles the main looper, which would deliver SAVED too soon
        int waits = 0;
        // Up to 1500 sleeps of 10 ms, about 15 seconds, for the file to show QUEUED.
        do Thread.sleep(10); while (savedStatus(url) != CacheItem.DownloadStatus.QUEUED && ++waits < 1500);

        // Changed after QUEUED is on disk but before SAVED is handled, so that write has missed
        // CANCELLED.
        cache.setItemStatus(url, CacheItem.DownloadStatus.CANCELLED);
        services.awaitBroadcast(CACHE + "SAVED");
        services.broadcasts.clear();
        services.start(new Intent("com.sollania.animemusicostnightcore.AudioCache.action.SAVE_CACHE", null, cache, AudioCacheService.class)
                .putExtra("com.sollania.animemusicostnightcore.extra.ONLY_IF_CHANGED", true));

        // ONLY_IF_CHANGED must still start a save, as the CANCELLED change is not yet on disk; the
        // file then holds it.
        assertNotNull(shadowOf(cache.getApplication()).peekNextStartedService());
        services.awaitBroadcast(CACHE + "SAVED");
        assertEquals(CacheItem.DownloadStatus.CANCELLED, savedStatus(url));
    }

    @Test
    public void preloadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://host/old.mp3", true);
        // Writes a map with one downloaded track straight into a cache file named old.
        try (java.io.OutputStream out = cache.openFileOutput("old", 0)) {
            old.write(out);
        }

        // Preloading merges that file into the live cache, reports LOADED and then deletes the
        // file.
        cache.preloadFile("old");
        services.awaitBroadcast(CACHE + "LOADED");
        services.await(() -> !cache.getFileStreamPath("old").exists());

        assertTrue(cache.isDownloaded("http://host/old.mp3"));
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        String url = server.serve("/song.mp3", "audio/mpeg", 200, TestServer.bytes(3 << 20), held);
        cache.setCurrentFile("cache1");
        command("DOWNLOAD", "FROM_URI", url);
        services.awaitBroadcast(CACHE + "DOWNLOADING");

        // The download began while cache1 was current and, held by the latch, finishes after the
        // switch to cache2.
        cache.setCurrentFile("cache2");
        held.countDown();
        services.awaitBroadcast(CACHE + "DOWNLOADED");
        // the save of cache1 that setCurrentFile started can still be writing that file; the
        // saver handles one file at a time, so its first SAVED is for cache1
        services.awaitBroadcast(SAVER + "SAVED");

        // Its record went to cache1, where it began, not to the now current cache2.
        assertFalse(cache.isDownloaded(url));
        try (FileInputStream in = cache.openFileInput("cache1")) {
            assertTrue(AudioCacheMap.read(in).isCached(url));
        }
    }
}
