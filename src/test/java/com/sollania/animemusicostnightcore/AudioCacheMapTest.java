/*
 * Checks AudioCacheMap under Robolectric: eviction of the least recently used file past capacity,
 * file names built from a URI, a failing read of a malformed line, and merge letting the other map
 * win. Files are created on disk so eviction can be seen deleting them.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void addingPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as "uri success" so the evicted
        // entry and its outcome show as one string.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        for (String uri : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            map.setFileName(uri, map.createFileName(uri));
            new File(map.getDirectory()).mkdirs();
            new File(map.getPath(uri)).createNewFile();
        }
        // Looking up a's path is expected to count as a use, leaving b as the least recently used.
        String touched = map.getPath("http://h/a.mp3");

        // A third entry takes the map past 2, so exactly one entry, b, is evicted and its file
        // deleted while a stays.
        map.setDownloaded("http://h/c.mp3", true);

        assertEquals(List.of("http://h/b.mp3 true"), deleted);
        assertTrue(new File(touched).exists());
        // Eviction also forgets b's file name, which then reads back as the empty string.
        assertEquals("", map.getFileName("http://h/b.mp3"));
    }

    @Test
    public void fileNamesKeepTheTrackNameAndDifferByUri() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        String name = map.createFileName("http://one/song.mp3");
        assertTrue(name.endsWith("-song.mp3"));
        assertNotEquals(name, map.createFileName("http://two/song.mp3"));
    }

    @Test(expected = IOException.class)
    public void aMalformedCacheFileIsAnError() throws Exception {
        // read must throw IOException on this line instead of skipping it.
        AudioCacheMap.read(new ByteArrayInputStream("http://h/a.mp3\tname\ttrue\tLOST\t0\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void mergeKeepsTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(5, null);
        map.setDownloaded("http://h/a.mp3", true);
        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setDownloaded("http://h/a.mp3", false);
        other.setDownloaded("http://h/b.mp3", true);

        // For a in both maps, the other map's false replaces true; b, only in the other map, is
        // added.
        map.merge(other);

        assertFalse(map.isDownloaded("http://h/a.mp3"));
        assertTrue(map.isDownloaded("http://h/b.mp3"));
    }
}
