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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsATrackThenTheNextOne() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playlist = new Playlist.PlaylistBuilder("openings", "Openings").addTracks(
                new String[] {"http://host/one.mp3", "http://host/two.mp3"}, new String[0], new String[0], new String[0]).build();
        AudioService.onPlaylistLoaded(playlist);
        Services services = new Services();

        services.start(AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), 0, "http://host/one.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        AudioService service = services.get(AudioService.class);
        MediaPlayer first = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(DataSource.toDataSource("http://host/one.mp3"), shadowOf(first).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));

        MediaPlayer second = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(DataSource.toDataSource("http://host/two.mp3"), shadowOf(second).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        services.close();
    }
}
