/*
 * Runs the same load, expand, save and cancel checks against each of three playlist manager
 * services, given to every test case as its class, action prefix, static playlist setter and
 * getter, and status reader. Each test sends intents to the manager through Services, waits for
 * the local broadcast it answers with, then checks the broadcast's STATUS extra, the manager's
 * static playlist, its status or the saved file. A fresh Services is made per test case and closed
 * after it.
 */
package com.sollania.animemusicostnightcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, each through its own static methods. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this fixed string plus a name, the same for all three managers, while actions
     * and broadcasts vary with each manager's prefix.
     */
    private static final String EXTRA = "com.sollania.animemusicostnightcore.PlaylistManager.extra.";

    /**
     * The name pattern uses the first array element, the manager's simple class name, as the label
     * of each test case.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The third manager's prefix comes from getPackagePrefix rather than getActionPrefix; the
        // tests combine it the same way.
        return Arrays.asList(
                manager(Audioplayer_1596186849_3d43111022_PlaylistManager.class, Audioplayer_1596186849_3d43111022_PlaylistManager.getActionPrefix(),
                        Audioplayer_1596186849_3d43111022_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1596186849_3d43111022_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1596186849_3d43111022_PlaylistManager::getStatus),
                manager(Audioplayer_1596186850_a74b8b5224_PlaylistManager.class, Audioplayer_1596186850_a74b8b5224_PlaylistManager.getActionPrefix(),
                        Audioplayer_1596186850_a74b8b5224_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1596186850_a74b8b5224_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1596186850_a74b8b5224_PlaylistManager::readStatus),
                manager(Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.class, Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.getPackagePrefix(),
                        Audioplayer_1596186849_0c4c8cdf24_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1596186849_0c4c8cdf24_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1596186849_0c4c8cdf24_PlaylistManager::getStatus));
    }

    private static Object[] manager(Class<? extends Service> manager, String prefix, Consumer<Playlist> set,
                                    Supplier<Playlist> get, Function<ContextWrapper, LoadStatus> status) {
        // The element order must match the constructor's parameters: name, class, prefix, setter,
        // getter, status reader.
        return new Object[] {manager.getSimpleName(), manager, prefix, set, get, status};
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Consumer<Playlist> set;
    private final Supplier<Playlist> get;
    private final Function<ContextWrapper, LoadStatus> status;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services;

    public PlaylistManagerTest(String name, Class<? extends Service> manager, String prefix, Consumer<Playlist> set,
                               Supplier<Playlist> get, Function<ContextWrapper, LoadStatus> status) {
        this.manager = manager;
        this.prefix = prefix;
        this.set = set;
        this.get = get;
        this.status = status;
        // Only these five broadcasts are recorded, so awaiting any other action would run into the
        // 15 second timeout.
        services = new Services(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // Destroys the services this test started and unregisters the broadcast recorder, so
        // nothing leaks into the next case.
        services.close();
    }

    private Intent intent(String action, String fileName) {
        // The explicit component is what Services.start turns back into a service class; the
        // action becomes prefix + "action." + action, for example prefix + "action.LOAD".
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expandIntent() {
        // EXPAND works on the manager's current playlist, so one with id "openings" and no tracks
        // is set before the intent is built.
        set.accept(new Playlist.PlaylistBuilder("openings", "Openings").build());
        // All three managers get the same four array resources, and the tests below expect three
        // tracks from them.
        return intent("EXPAND", "playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1596186849_3d43111022_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1596186849_3d43111022_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1596186849_3d43111022_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1596186849_3d43111022_track_types);
    }

    /**
     * Returns the first recorded broadcast with the action, so a test that expects the same
     * broadcast twice must clear the list in between.
     */
    private Intent awaited(String broadcast) {
        services.awaitBroadcast(prefix + "broadcast." + broadcast);
        return services.received(prefix + "broadcast." + broadcast);
    }

    @Test
    public void loadingAMissingFileReportsNotFound() {
        services.start(intent("LOAD", "nothing"));

        assertEquals("NOT_FOUND", awaited("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The status reader is called with the application, after the failed load.
        assertEquals(LoadStatus.NOT_FOUND, status.apply(app));
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() {
        services.start(expandIntent());

        assertEquals("openings", awaited("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        awaited("PLAYLIST_SAVED");
        // The expanded playlist is read back through the manager's static getter, not from the
        // broadcast.
        Playlist expanded = get.get();
        assertEquals("Openings", expanded.title);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Opening Nightcore", expanded.tracks.get(1).title);
        assertTrue(expanded.tracks.get(2).isStream());
        // The manager must put this very object into AudioService's static playlists map under its
        // id, not a copy.
        assertSame(expanded, ReflectionHelpers.<Map<String, Playlist>>getStaticField(AudioService.class, "playlists").get("openings"));
        // The SAVE_AFTER_EXPANDING extra makes the manager write the file "playlist" into the
        // app's files directory.
        assertTrue(app.getFileStreamPath("playlist").exists());
    }

    @Test
    public void aSavedPlaylistLoadsBackUnlessTooOld() throws Exception {
        services.start(expandIntent());
        awaited("PLAYLIST_SAVED");
        // Clearing the current playlist means the following LOAD can only take its tracks from the
        // saved file.
        set.accept(null);

        services.start(intent("LOAD", "playlist"));
        awaited("PLAYLIST_LOADED");
        assertEquals(3, get.get().tracks.size());
        // The stream track's URL has to survive the save and the load.
        assertEquals("https://example.com/openings/radio.pls", get.get().tracks.get(2).url);
        assertEquals(LoadStatus.FRESH, status.apply(app));

        // After 5 ms the file is older than the 1 ms limit given below, so the same load now
        // answers STALE instead of loading.
        Thread.sleep(5);
        services.start(intent("LOAD", "playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", awaited("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savingWithoutAPlaylistOrAFileNameFails() {
        set.accept(null);
        services.start(intent("SAVE", "playlist"));
        assertEquals("ERROR_SAVING", awaited("ERROR").getStringExtra(EXTRA + "STATUS"));

        // Without this, awaited would return the first ERROR again and the second case would be
        // checked against it.
        services.broadcasts.clear();
        set.accept(new Playlist.PlaylistBuilder("openings", "Openings").build());
        services.start(intent("SAVE", ""));
        assertEquals("ERROR_SAVING", awaited("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelWhileExpandingReportsCancelled() {
        // The service is built here instead of through Services so the test can reach its worker
        // looper before any command runs.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // With the worker paused, the EXPAND job cannot run until the CANCEL command has been
        // delivered as well.
        shadowOf(worker).pause();
        controller.withIntent(expandIntent()).startCommand(0, 1);
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        shadowOf(worker).unPause();

        assertEquals("CANCELLED_EXPANDING", awaited("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The playlist set up by expandIntent stays in place after the cancelled expand.
        assertNotNull(get.get());
        controller.destroy();
    }
}
