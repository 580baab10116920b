/*
 * Plays the players' tracks on the main thread with one MediaPlayer at a time. A PLAY intent
 * carries only the playlist's id, the track index and a ready source. When a track ends, the id is
 * looked up in the static playlists map, which the playlist managers fill through onPlaylistLoaded
 * and onPlaylistExpanded, and the next track goes through playTrack as a tap would. sourceOf and
 * playTrack are shared with the player activities, so taps and automatic advance pick sources the
 * same way.
 */
package com.sollania.animemusicostnightcore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the players' tracks, one at a time, with MediaPlayer. PLAY starts the track at
 * TRACK_INDEX of the playlist PLAYLIST from SOURCE; when a track ends, the next track of that
 * playlist plays as a tap plays it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.sollania.animemusicostnightcore.AudioService.action.PLAY";
    static final String EXTRA_TRACK_INDEX = "com.sollania.animemusicostnightcore.AudioService.extra.TRACK_INDEX";
    static final String EXTRA_SOURCE = "com.sollania.animemusicostnightcore.AudioService.extra.SOURCE";
    static final String EXTRA_PLAYLIST = "com.sollania.animemusicostnightcore.AudioService.extra.PLAYLIST";

    /** The players' playlists as their managers last loaded or expanded them, by id. */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    /**
     * The current player, or null between tracks and after release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Id of the playing playlist, looked up again in playlists when a track completes.
     */
    private String playlistId;
    /**
     * Index of the playing track in that playlist; the next one is this plus one.
     */
    private int trackIndex;

    /**
     * Null is ignored here.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        if (loaded != null) playlists.put(loaded.id, loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        // Replaces any playlist registered under the same id.
        playlists.put(expanded.id, expanded);
    }

    /**
     * Only the id travels in the Intent, so automatic advance works only if that playlist was
     * registered in playlists.
     */
    static Intent createPlayIntent(Context context, Playlist list, int trackIndex, String source) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PLAYLIST, list.id)
                .putExtra(EXTRA_TRACK_INDEX, trackIndex).putExtra(EXTRA_SOURCE, source);
    }

    /** The cached copy of the track when the audio cache holds one, else its URL. */
    static String sourceOf(AudioItem item) {
        // Three checks in turn: a registered cache map, an entry marked cached for the URL, and
        // the file still on disk. If the file was deleted from outside, the URL is used instead.
        AudioCacheMap cache = AudioCacheService.getCacheMap(Audioplayer_1596186849_3d43111022.AUDIO_CACHE_FILE);
        if (cache != null && cache.isCached(item.url) && new File(cache.getPath(item.url)).exists()) {
            return cache.getPath(item.url);
        }
        return item.url;
    }

    /**
     * Plays a track as a tap does: a file from the cache's copy when it holds one, a stream once
     * its playlist has been fetched, by streamCallback.
     */
    static void playTrack(Context context, Playlist list, int index, PlaylistRequest.PlaylistCallback streamCallback) {
        // A stream's URL points to a playlist that must be fetched first; the callback decides
        // what plays from the result.
        AudioItem item = list.tracks.get(index);
        if (item.isStream()) {
            new PlaylistRequest(item.url, streamCallback).start();
        } else {
            // startService on a running service delivers another onStartCommand, which replaces
            // the current track.
            context.startService(createPlayIntent(context, list, index, sourceOf(item)));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action is ignored.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            playlistId = intent.getStringExtra(EXTRA_PLAYLIST);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), intent.getStringExtra(EXTRA_SOURCE));
        }
        // The service is not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    private void play(int index, String source) {
        // Releasing first is what keeps playback to one track at a time.
        release();
        trackIndex = index;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(source);
            // Preparation runs asynchronously; onPrepared starts playback once it is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Both values are captured before release.
        Playlist current = playlists.get(playlistId);
        int next = trackIndex + 1;
        release();
        // For example, with 5 tracks and trackIndex 4, next is 5, which is not less than 5, so the
        // service stops.
        if (current != null && next < current.tracks.size()) {
            // A file track is started straight away; a stream track waits for its playlist
            // request.
            playTrack(this, current, next, new PlaylistRequest.PlaylistCallback() {
                @Override
                public void onPlaylistResult(PlaylistResult result) {
                    if (result.streams.isEmpty()) {
                        stopSelf();
                    } else {
                        // Goes back through onStartCommand, which sets playlistId and trackIndex
                        // for the new track.
                        startService(createPlayIntent(AudioService.this, current, next, result.streams.get(0)));
                    }
                }

                @Override
                public void onError(String message, int code) {
                }
            });
        } else {
            stopSelf();
        }
    }

    /**
     * Safe to call twice: the field is null after the first call.
     */
    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
