/*
 * Runs FileDownloader as a started service against a local server: a download into a directory
 * names the file after the URL's last segment and reports the full path, and a request without a
 * source URI fails with the invalid-parameters message.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.sollania.animemusicostnightcore.FileDownloader.broadcast.";
    private static final String EXTRA = "com.sollania.animemusicostnightcore.extra.";

    /**
     * Records the two FileDownloader outcomes these tests wait on.
     */
    private final Services services = new Services(PREFIX + "DOWNLOADED", PREFIX + "ERROR");

    @After
    public void tearDown() {
        services.close();
    }

    @Test
    public void downloadIntoADirectoryTakesTheNameFromTheUrl() throws Exception {
        byte[] body = TestServer.bytes(5000);
        try (TestServer server = new TestServer()) {
            String url = server.serve("/albums/opening.mp3", "audio/mpeg", 200, body);
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            // TO_PATH is a directory here, so the downloader adds the name itself: dir plus
            // opening.mp3.
            services.start(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", dir.getPath()));
            services.awaitBroadcast(PREFIX + "DOWNLOADED");

            File file = new File(dir, "opening.mp3");
            // DOWNLOADED carries the full file path, not the directory that was passed.
            assertEquals(file.getPath(), services.received(PREFIX + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void aMissingUriIsAnError() {
        // No FROM_URI is given, only TO_PATH.
        services.start(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "TO_PATH", "x.mp3"));
        services.awaitBroadcast(PREFIX + "ERROR");

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                services.received(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
