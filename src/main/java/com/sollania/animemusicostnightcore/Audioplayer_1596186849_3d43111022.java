/*
 * Drives one player screen through its playlist manager service. onCreate registers for the
 * manager's local broadcasts, binds AudioCacheService, and asks the manager to load the saved
 * playlist. If no playlist was saved, it builds one from the track resources through an EXPAND
 * request. Taps go to AudioService.playTrack. Track info is read on a background thread, guarded
 * by a 20-second timeout, and its callbacks run on the main handler, where they fill the info
 * fields and show dialog 2. Subclasses change only the manager, its prefix and the resource
 * arrays, through the protected hooks.
 */
package com.sollania.animemusicostnightcore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * An audio player: shows its playlist's artwork and tracks and plays a tapped track through
 * AudioService, from the audio cache when it holds the track. A long press offers the track's
 * info, its download and the deletion of that download. The other players extend it with their
 * own playlist manager and tracks.
 */
public class Audioplayer_1596186849_3d43111022 extends AppCompatActivity {
    /** The audio cache's file, shared by the players. */
    static final String AUDIO_CACHE_FILE = "audio_cache";
    /**
     * Prefix of the manager's extras, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.sollania.animemusicostnightcore.PlaylistManager.extra.";
    /**
     * Milliseconds before the track info request gives up and shows the failure toast.
     */
    private static final long TRACK_INFO_TIMEOUT = 20000;

    /**
     * Set by StreamPlaylistCallback.onError and shown by playStream when a stream playlist has no
     * streams.
     */
    String playlistErrorMessage;
    /**
     * The info fields are filled by the info callbacks and then joined by buildInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    /**
     * Text shown by dialog 2, rebuilt before each showDialog(2).
     */
    private String infoText = "";
    /**
     * The pending timeout Runnable, kept so that cancelTrackInfoTimeout can remove exactly this
     * one.
     */
    private Runnable trackInfoTimeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> tracksAdapter;
    private ImageView artworkView;
    /**
     * The playlist on screen; list positions are indexes into its tracks.
     */
    private Playlist playlist;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist, so one is built from resources. LOADED
            // and EXPANDED both show the manager's current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBasePlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    /**
     * On connecting, tells the cache service that this player's file is the current one; a
     * disconnect needs no action here.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((LocalBinder<AudioCacheService>) binder).getService().setCurrentFile(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The hooks below, down to trackArrays, are what a subclass overrides to use its own manager
     * and tracks.
     */
    protected Class<? extends Service> managerClass() {
        return Audioplayer_1596186849_3d43111022_PlaylistManager.class;
    }

    /**
     * Prefix of the manager's action and broadcast names, such as prefix + "action.EXPAND".
     */
    protected String managerPrefix() {
        return Audioplayer_1596186849_3d43111022_PlaylistManager.getActionPrefix();
    }

    protected Intent createLoadIntent() {
        return Audioplayer_1596186849_3d43111022_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1596186849_3d43111022_PlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(Playlist basePlaylist) {
        Audioplayer_1596186849_3d43111022_PlaylistManager.setCurrentPlaylist(basePlaylist);
    }

    /**
     * Checked in onDestroy to decide whether the manager's work needs cancelling.
     */
    protected boolean isLoadingOrExpanding() {
        return Audioplayer_1596186849_3d43111022_PlaylistManager.isLoading(this);
    }

    /** The files, titles, descriptions and track types of the player's tracks. */
    protected int[] trackArrays() {
        // expandBasePlaylist reads this by position: files, titles, descriptions, track types.
        return new int[] {R.array.Audioplayer_1596186849_3d43111022_files, R.array.Audioplayer_1596186849_3d43111022_titles,
                R.array.Audioplayer_1596186849_3d43111022_descriptions, R.array.Audioplayer_1596186849_3d43111022_track_types};
    }

    /**
     * These factories create the callbacks used for playing streams and for track info.
     */
    protected PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
        return new StreamPlaylistCallback(this, item);
    }

    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    protected Runnable createNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    String playlistFile() {
        // For example, Audioplayer_1596186849_3d43111022.playlist, so each subclass gets its own
        // file.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        artworkView = findViewById(R.id.artwork);
        tracksAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView tracksView = findViewById(R.id.tracks);
        tracksView.setAdapter(tracksAdapter);
        // The adapter is filled from playlist.tracks in order, so a list position is also a track
        // index.
        tracksView.setOnItemClickListener((parent, view, position, id) -> play(playlist.tracks.get(position)));
        tracksView.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackOptions(playlist.tracks.get(position));
            return true;
        });

        // Builds actions such as prefix + "broadcast.PLAYLIST_LOADED". Adding CATEGORY_DEFAULT
        // lets broadcasts that carry that category match this filter.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a fast answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Bound for the activity's lifetime and unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The manager answers with one of the three broadcasts above.
        startService(createLoadIntent());
    }

    /** With no saved playlist, the player's tracks are added to a new one, which is then saved. */
    private void expandBasePlaylist() {
        // An empty playlist, with the class's simple name as id and the screen title as title,
        // becomes current before the tracks are added.
        setCurrentPlaylist(new Playlist.PlaylistBuilder(getClass().getSimpleName(), String.valueOf(getTitle())).build());
        int[] arrays = trackArrays();
        // SAVE_AFTER_EXPANDING asks the manager to save the expanded playlist under playlistFile,
        // so the next load finds it.
        startService(new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass())
                .putExtra(EXTRA + "FILENAME", playlistFile())
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist shown) {
        // Null is ignored and the previous list stays on screen.
        if (shown == null) return;
        playlist = shown;
        // The list is rebuilt in track order, which keeps positions aligned with tracks.
        tracksAdapter.clear();
        for (AudioItem track : shown.tracks) {
            tracksAdapter.add(track.title);
        }
        // The bundled artwork is shown while loading and if the artwork fails to load.
        Glide.with(this).load(shown.artwork).placeholder(R.drawable.audioplayer_artwork)
                .error(R.drawable.audioplayer_artwork).into(artworkView);
    }

    private void play(AudioItem item) {
        // AudioItem does not override equals, so indexOf finds the track by identity.
        AudioService.playTrack(this, playlist, playlist.tracks.indexOf(item), createPlaylistCallback(item));
    }

    /** Plays the first stream of a stream track's playlist, or says why there is none. */
    static void playStream(Audioplayer_1596186849_3d43111022 player, AudioItem item, PlaylistResult result) {
        // Shows the message that onError last stored.
        if (result.streams.isEmpty()) {
            Toast.makeText(player, player.playlistErrorMessage, Toast.LENGTH_LONG).show();
        } else {
            // The index is looked up again in the playlist on screen, for the stream's first URL.
            player.startService(AudioService.createPlayIntent(player, player.playlist, player.playlist.tracks.indexOf(item), result.streams.get(0)));
        }
    }

    private void showTrackOptions(AudioItem item) {
        // Option 0 shows info, 1 downloads and any other deletes, so the track_options resource
        // must list them in that order.
        new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.track_options, (dialog, which) -> {
            if (which == 0) {
                showTrackInfo(item);
            } else {
                String action = which == 1 ? "DOWNLOAD" : "DELETE";
                // The track's URL is passed because it is the key the audio cache map uses.
                startService(new Intent("com.sollania.animemusicostnightcore.AudioCache.action." + action, null,
                        this, AudioCacheService.class).putExtra("com.sollania.animemusicostnightcore.extra.FROM_URI", item.url));
            }
        }).show();
    }

    /** Reads the track's tags off the main thread; a stream has none. */
    private void showTrackInfo(AudioItem item) {
        // Reset so that it turns true only after this request's info is shown.
        trackInfoReady = false;
        // Dialog 3 is the progress dialog, built by onCreateDialog.
        showDialog(3);
        trackInfoTimeout = createTrackInfoFailure();
        // If no result comes within TRACK_INFO_TIMEOUT, the failure toast shows. Every result path
        // cancels this first.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);
        if (item.isStream()) {
            // Posted rather than run, so it runs after the progress dialog is up.
            handler.post(createNoTrackInfo(item));
            return;
        }
        // The source is chosen on the main thread, before the worker starts.
        String source = AudioService.sourceOf(item);
        TrackInfoListener listener = createTrackInfoListener(item);
        // A separate failure instance from the timeout's, used for read errors.
        Runnable failure = createTrackInfoFailure();
        new Thread(() -> {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                if (new File(source).isAbsolute()) {
                    retriever.setDataSource(source);
                } else {
                    retriever.setDataSource(source, new HashMap<>());
                }
                TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // Posted to the main handler, because the listener touches dialogs.
                handler.post(() -> listener.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                // The timeout is removed before the failure runs, so the toast is not shown twice.
                handler.post(() -> {
                    cancelTrackInfoTimeout(this);
                    failure.run();
                });
            }
        }, "TrackInfo").start();
    }

    /** The track info request is over: its timeout is removed. */
    static void cancelTrackInfoTimeout(Audioplayer_1596186849_3d43111022 player) {
        // Removes only the Runnable this player stored for the current request.
        player.handler.removeCallbacks(player.trackInfoTimeout);
    }

    /** Puts the info fields that have a value together into the text that dialog 2 shows. */
    static void buildInfoText(Audioplayer_1596186849_3d43111022 player) {
        // Labels are matched to values by index, so the resource needs at least six labels in this
        // order.
        String[] labels = player.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {player.infoTitle, player.infoArtist, player.infoAlbum, player.infoGenre,
                player.infoComment, player.infoDescription};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Empty or null values are skipped. With only a title and an artist, the text is two
            // label-value lines, and trim drops the final newline.
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        player.infoText = text.toString().trim();
    }

    /** Drops dialog 2, so that the next showDialog(2) builds it with the new text. */
    static void removeInfoDialog(Audioplayer_1596186849_3d43111022 player) {
        // Managed dialogs are cached by id, so without this dialog 2 would keep its old message.
        player.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog and id 3 the progress dialog; other ids go to the framework.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared OptionsMenuHandler gets the first chance to handle the item.
        return OptionsMenuHandler.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout and any posted info callbacks, so none run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // The manager's work is cancelled only when there is some to cancel.
        if (isLoadingOrExpanding()) {
            startService(new Intent(managerPrefix() + "action.CANCEL", null, this, managerClass()));
        }
        super.onDestroy();
    }

    /**
     * The callback classes are static and hold the player explicitly in outer.
     */
    static final class StreamPlaylistCallback implements PlaylistRequest.PlaylistCallback {
        final Audioplayer_1596186849_3d43111022 outer;
        final AudioItem item;

        StreamPlaylistCallback(final Audioplayer_1596186849_3d43111022 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onError(final String message, final int errorCode) {
            // Only ERROR_NO_STREAMS and ERROR_REQUEST_FAILED keep their message; other codes are
            // ignored.
            if (errorCode == PlaylistRequest.ERROR_NO_STREAMS || errorCode == PlaylistRequest.ERROR_REQUEST_FAILED) {
                // The message is kept for playStream's toast when the result turns out empty.
                outer.playlistErrorMessage = message;
            }
        }

        @Override
        public final void onPlaylistResult(final PlaylistResult playlistResult) {
            // Plays the stream's first URL or shows the stored error.
            Audioplayer_1596186849_3d43111022.playStream(outer, item, playlistResult);
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1596186849_3d43111022 outer;
        final AudioItem item;

        TrackInfoDialogListener(final Audioplayer_1596186849_3d43111022 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog and the timeout are removed before the info is shown.
            outer.removeDialog(3);
            Audioplayer_1596186849_3d43111022.cancelTrackInfoTimeout(outer);
            outer.infoTitle = this.item.title;
            // Without TrackInfo, the tag fields are blanked so that buildInfoText skips them.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            }
            else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment field is always empty on this path.
            outer.infoComment = "";
            outer.infoDescription = this.item.description;
            Audioplayer_1596186849_3d43111022.buildInfoText(outer);
            outer.trackInfoReady = true;
            // The old dialog 2 is dropped after the text is rebuilt, so the next showDialog(2)
            // uses it.
            Audioplayer_1596186849_3d43111022.removeInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    static final class NoTrackInfo implements Runnable {
        final Audioplayer_1596186849_3d43111022 outer;
        final AudioItem item;

        NoTrackInfo(final Audioplayer_1596186849_3d43111022 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // The stream case: only the title and description have values.
            outer.removeDialog(3);
            Audioplayer_1596186849_3d43111022.cancelTrackInfoTimeout(outer);
            Audioplayer_1596186849_3d43111022.removeInfoDialog(outer);
            outer.infoTitle = this.item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = this.item.description;
            Audioplayer_1596186849_3d43111022.buildInfoText(outer);
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1596186849_3d43111022 outer;

        TrackInfoFailure(final Audioplayer_1596186849_3d43111022 outer) {
            super();
            this.outer = outer;
        }

        @Override
        public final void run() {
            // No info fields change; only the progress dialog closes and the toast shows.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
