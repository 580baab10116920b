/*
 * Drives the three player activities under Robolectric against a bound AudioCacheService and a
 * local server. Each test opens a player, either on tracks built from its resources or on a
 * playlist file written beforehand, then taps or long-presses rows and reads back the PLAY intent
 * sent to AudioService, the cache's broadcasts, dialogs and toasts. The cases cover the first
 * build and later loading of each playlist, playing from the cache after a download and from the
 * URL after deleting it, resolving a .pls stream, and the track-info dialog.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String CACHE = "com.sollania.animemusicostnightcore.AudioCache.broadcast.";
    /**
     * Class names of the three players, also the prefixes of their resource arrays, playlist files
     * and broadcast actions.
     */
    private static final String[] PLAYERS = {"Audioplayer_1596186849_3d43111022", "Audioplayer_1596186850_a74b8b5224",
            "Audioplayer_1596186849_0c4c8cdf24"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server;
    private final Services services;
    private AudioCacheService cache;
    private ActivityController<? extends Audioplayer_1596186849_3d43111022> player;

    public PlayerTest() throws Exception {
        server = new TestServer();
        // Eight slots: two cache events, then a loaded and a saved action per player; the empty
        // strings are filled by the loop below.
        String[] actions = {CACHE + "DOWNLOADED", CACHE + "DELETED", "", "", "", "", "", ""};
        for (int i = 0; i < PLAYERS.length; i++) {
            String prefix = "com.sollania.animemusicostnightcore." + PLAYERS[i] + ".PlaylistManager.broadcast.";
            // Player i takes slots 2 + 2i and 3 + 2i: player 0 gets 2 and 3, player 2 gets 6 and
            // 7.
            actions[2 + 2 * i] = prefix + "PLAYLIST_LOADED";
            actions[3 + 2 * i] = prefix + "PLAYLIST_SAVED";
        }
        services = new Services(actions);
    }

    @Before
    public void setUp() {
        // Bound before any player opens, so get returns a live instance the tests can query.
        services.bind(AudioCacheService.class);
        cache = services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (player != null) player.destroy();
        services.close();
        server.close();
        // Resets the static map held under the first player's cache file name.
        AudioCacheService.putCacheMap(Audioplayer_1596186849_3d43111022.AUDIO_CACHE_FILE, null);
    }

    private ListView open(Class<? extends Audioplayer_1596186849_3d43111022> playerClass) {
        player = Robolectric.buildActivity(playerClass).setup();
        ListView tracks = player.get().findViewById(R.id.tracks);
        // Waits until the list is filled, which happens once the playlist is built or loaded.
        services.await(() -> tracks.getCount() > 0);
        return tracks;
    }

    /** Opens the first player on a saved playlist of the given tracks. */
    private ListView openWith(String... urls) throws Exception {
        // Two tracks titled One and Two; the first is typed stream when its URL ends in .pls,
        // otherwise both are file, which decides how a tap and track info treat it.
        Playlist playlist = new Playlist.PlaylistBuilder("Audioplayer_1596186849_3d43111022", "Openings").addTracks(urls,
                new String[] {"One", "Two"}, new String[] {"The first", "The second"},
                new String[] {urls[0].endsWith(".pls") ? "stream" : "file", "file"}).build();
        // Written under the player's playlist file name so open loads it instead of building from
        // resources.
        new Playlist.PlaylistLoader(playlist).write(app, "Audioplayer_1596186849_3d43111022.playlist");
        return open(Audioplayer_1596186849_3d43111022.class);
    }

    private Intent playIntent() {
        // The first PLAY intent started since the list was last cleared, or null.
        return services.started.stream().filter(i -> AudioService.ACTION_PLAY.equals(i.getAction())).findFirst().orElse(null);
    }

    private String tap(ListView tracks, int position) {
        // Cleared so an earlier PLAY intent cannot satisfy the wait.
        services.started.clear();
        tracks.performItemClick(null, position, position);
        services.await(() -> playIntent() != null);
        // The source the tap asked to play: the URL, a cached path or a stream entry.
        return playIntent().getStringExtra(AudioService.EXTRA_SOURCE);
    }

    /**
     * Option indices as used here: 0 shows track info, 1 downloads, 2 deletes the download.
     */
    private void longPress(ListView tracks, int position, int option) {
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    @Test
    public void eachPlayerExpandsItsTracksOnceThenLoadsThem() throws Exception {
        for (String name : PLAYERS) {
            // Loads each player class by name from this package.
            Class<? extends Audioplayer_1596186849_3d43111022> playerClass =
                    Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Audioplayer_1596186849_3d43111022.class);
            String prefix = "com.sollania.animemusicostnightcore." + name + ".PlaylistManager.broadcast.";
            ListView tracks = open(playerClass);
            // With no playlist file yet, the player builds the list from its resources and saves
            // it; the file and the artwork are then checked.
            services.awaitBroadcast(prefix + "PLAYLIST_SAVED");
            assertEquals(app.getResources().getStringArray(app.getResources().getIdentifier(name + "_titles", "array", app.getPackageName()))[1],
                    tracks.getItemAtPosition(1));
            assertTrue(app.getFileStreamPath(name + ".playlist").exists());
            assertNotNull(((ImageView) player.get().findViewById(R.id.artwork)).getDrawable());
            player.destroy();

            tracks = open(playerClass);
            // The second open finds the saved file and loads it instead, with three tracks.
            services.awaitBroadcast(prefix + "PLAYLIST_LOADED");
            assertEquals(3, tracks.getCount());
            player.destroy();
            // Set to null so tearDown does not destroy it again.
            player = null;
        }
    }

    @Test
    public void aTrackPlaysFromTheCacheOnceDownloaded() throws Exception {
        String url = server.serve("/one.mp3", "audio/mpeg", 200, TestServer.bytes(2000));
        ListView tracks = openWith(url, "http://host/two.mp3");
        // Before any download the tap plays the URL.
        assertEquals(url, tap(tracks, 0));

        // Option 1 downloads; once DOWNLOADED arrives, the tap plays the cached path instead.
        longPress(tracks, 0, 1);
        services.awaitBroadcast(CACHE + "DOWNLOADED");

        assertEquals(cache.getCachedPath(url), tap(tracks, 0));
        assertTrue(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void deleteDownloadRemovesTheCachedCopy() throws Exception {
        String url = server.serve("/one.mp3", "audio/mpeg", 200, TestServer.bytes(2000));
        ListView tracks = openWith(url, "http://host/two.mp3");
        longPress(tracks, 0, 1);
        services.awaitBroadcast(CACHE + "DOWNLOADED");
        String path = cache.getCachedPath(url);

        // Option 2 deletes the download; the file goes and the tap plays the URL again.
        longPress(tracks, 0, 2);
        services.awaitBroadcast(CACHE + "DELETED");

        assertFalse(new File(path).exists());
        assertEquals(url, tap(tracks, 0));
    }

    @Test
    public void aStreamPlaysTheFirstEntryOfItsPlaylist() throws Exception {
        // The .pls lists two entries; the tap plays File1.
        String radio = server.serve("/radio.pls", "audio/x-scpls", 200,
                "[playlist]\nFile1=http://host/first\nFile2=http://host/second\nNumberOfEntries=2\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("http://host/first", tap(openWith(radio, "http://host/two.mp3"), 0));
    }

    @Test
    public void aStreamWithNoEntriesSaysSo() throws Exception {
        // A .pls with no entries shows a toast mentioning no stream and sends no PLAY intent.
        String empty = server.serve("/empty.pls", "audio/x-scpls", 200, "[playlist]\nNumberOfEntries=0\n".getBytes(StandardCharsets.UTF_8));
        openWith(empty, "http://host/two.mp3").performItemClick(null, 0, 0);
        services.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("no stream"));
        assertEquals(null, playIntent());
    }

    @Test
    public void trackInfoShowsTheTagsThatATrackHas() throws Exception {
        String url = "http://host/one.mp3";
        // Tags are attached to the data source made of the URL and an empty header map, which the
        // player's retriever is expected to open.
        DataSource source = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aimer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Brave Shine");
        ListView tracks = openWith(url, "http://host/two.mp3");

        longPress(tracks, 0, 0);
        services.await(() -> player.get().trackInfoReady);

        // Only tags that exist are shown: no genre is set, so the message has title, artist, album
        // and description.
        assertEquals("Title: One\nArtist: Aimer\nAlbum: Brave Shine\nDescription: The first",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aStreamHasOnlyItsTitleAndDescription() throws Exception {
        // A .pls first track is a stream, so its info has only the title and description from the
        // playlist.
        ListView tracks = openWith("http://host/radio.pls", "http://host/two.mp3");

        longPress(tracks, 0, 0);
        services.await(() -> player.get().trackInfoReady);

        assertEquals("Title: One\nDescription: The first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aTrackWhoseInfoCannotBeReadShowsAToast() throws Exception {
        // The retriever throws for this source, so a toast replaces the dialog and trackInfoReady
        // stays false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://host/bad.mp3", new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        ListView tracks = openWith("http://host/bad.mp3", "http://host/two.mp3");

        longPress(tracks, 0, 0);
        services.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(player.get().trackInfoReady);
    }

    @Test
    public void theUpArrowClosesThePlayer() throws Exception {
        openWith("http://host/one.mp3", "http://host/two.mp3");
        // android.R.id.home is the id the action bar's up arrow sends.
        MenuItem up = new RoboMenuItem(android.R.id.home);

        assertTrue(player.get().onOptionsItemSelected(up));
        assertTrue(player.get().isFinishing());
    }
}
