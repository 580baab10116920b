package com.sollania.animemusicostnightcore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the players' tracks, one at a time, with MediaPlayer. PLAY starts the track at
 * TRACK_INDEX from SOURCE; when a track ends, the next track of the playlist plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.sollania.animemusicostnightcore.AudioService.action.PLAY";
    static final String EXTRA_TRACK_INDEX = "com.sollania.animemusicostnightcore.AudioService.extra.TRACK_INDEX";
    static final String EXTRA_SOURCE = "com.sollania.animemusicostnightcore.AudioService.extra.SOURCE";

    private static volatile Playlist playlist;

    private MediaPlayer mediaPlayer;
    private int trackIndex;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, int trackIndex, String source) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_TRACK_INDEX, trackIndex).putExtra(EXTRA_SOURCE, source);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), intent.getStringExtra(EXTRA_SOURCE));
        }
        return START_NOT_STICKY;
    }

    private void play(int index, String source) {
        release();
        trackIndex = index;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(source);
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
        Playlist current = playlist;
        int next = trackIndex + 1;
        if (current != null && next < current.tracks.size()) {
            play(next, current.tracks.get(next).url);
        } else {
            release();
            stopSelf();
        }
    }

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
        return null;
    }
}
