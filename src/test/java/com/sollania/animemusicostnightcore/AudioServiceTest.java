/*
 * Checks that AudioService plays the requested track and, when it completes, moves on to the next
 * one of the same playlist, taking that one from the audio cache because a downloaded copy exists.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Builds a playlist whose id and name are both id, with the given URLs and empty title,
     * description and type arrays.
     */
    private static Playlist playlist(String id, String... urls) {
        return new Playlist.PlaylistBuilder(id, id).addTracks(urls, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void playsATrackThenTheNextOneOfItsPlaylistFromTheCache() throws Exception {
        // Every data source reports a length of 1000 ms, so the first track ends once the clock
        // passes that.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playlist = playlist("openings", "http://host/one.mp3", "http://host/two.mp3");
        AudioService.onPlaylistLoaded(playlist);
        // A second playlist is registered; the next track must still come from the one being
        // played.
        AudioService.onPlaylistExpanded(playlist("endings", "http://host/end1.mp3", "http://host/end2.mp3"));
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName("http://host/two.mp3", "two.mp3");
        cache.setDownloaded("http://host/two.mp3", true);
        File copy = new File(cache.getPath("http://host/two.mp3"));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        // Only two.mp3 is marked downloaded, with an empty file at its path, in the map stored
        // under the first player's cache file name.
        AudioCacheService.putCacheMap(Audioplayer_1596186849_3d43111022.AUDIO_CACHE_FILE, cache);
        Services services = new Services();

        services.start(AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), playlist, 0, "http://host/one.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        AudioService service = services.get(AudioService.class);
        MediaPlayer first = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(DataSource.toDataSource("http://host/one.mp3"), shadowOf(first).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        // 1001 ms is just past the 1000 ms length, so completion fires and the service moves on to
        // track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        // Waits until a player is set again for the next track.
        services.await(() -> ReflectionHelpers.getField(service, "mediaPlayer") != null);

        MediaPlayer second = ReflectionHelpers.getField(service, "mediaPlayer");
        // The second track plays from the cached copy's path, not from its URL.
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(second).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        services.close();
        AudioCacheService.putCacheMap(Audioplayer_1596186849_3d43111022.AUDIO_CACHE_FILE, null);
    }
}
