/*
 * Adapts the base player Audioplayer_1596186849_3d43111022 to one playlist manager service and one
 * set of track resources. The overrides return the manager's class, its action prefix and its load
 * intent, and they send the current playlist and the loading check through static calls on the
 * manager class rather than through fields of this activity. The nested classes are handed out as
 * callbacks. Each keeps the activity and, where one is given, the track item. Each reports back
 * through the activity's fields, its dialogs or its static helpers.
 */
package com.sollania.animemusicostnightcore;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player with its own playlist manager and tracks.
 */
public class Audioplayer_1596186850_a74b8b5224 extends Audioplayer_1596186849_3d43111022 {
    @Override
    protected Class<? extends Service> managerClass() {
        return Audioplayer_1596186850_a74b8b5224_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        return Audioplayer_1596186850_a74b8b5224_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent() {
        return Audioplayer_1596186850_a74b8b5224_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    /**
     * Both the read here and the write below go through static calls on the manager class, so this
     * class holds no field of its own for the playlist.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1596186850_a74b8b5224_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist basePlaylist) {
        Audioplayer_1596186850_a74b8b5224_PlaylistManager.setLoadedPlaylist(basePlaylist);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audioplayer_1596186850_a74b8b5224_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected int[] trackArrays() {
        // The arrays are ordered files, titles, descriptions, track types, the same order as the
        // parameters of Playlist.PlaylistBuilder.addTracks.
        return new int[] {R.array.Audioplayer_1596186850_a74b8b5224_files, R.array.Audioplayer_1596186850_a74b8b5224_titles,
                R.array.Audioplayer_1596186850_a74b8b5224_descriptions, R.array.Audioplayer_1596186850_a74b8b5224_track_types};
    }

    @Override
    protected PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
        return new StreamPlaylistCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    protected Runnable createNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Passes a playlist result for one item back to the activity; errors only record their message.
     */
    static final class StreamPlaylistCallback implements PlaylistRequest.PlaylistCallback {
        final Audioplayer_1596186850_a74b8b5224 activity;
        final AudioItem item;

        StreamPlaylistCallback(final Audioplayer_1596186850_a74b8b5224 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onPlaylistResult(final PlaylistResult result) {
            Audioplayer_1596186850_a74b8b5224.playStream(this.activity, this.item, result);
        }

        @Override
        public final void onError(final String message, final int errorCode) {

            // Only ERROR_NO_STREAMS and ERROR_REQUEST_FAILED store the message; every other code is
            // ignored.
            switch (errorCode) {
                case PlaylistRequest.ERROR_NO_STREAMS:
                case PlaylistRequest.ERROR_REQUEST_FAILED:
                    // The message is only stored here. Right after onError, PlaylistRequest still
                    // posts an empty result to onPlaylistResult, so playStream runs for failures
                    // too.
                    this.activity.playlistErrorMessage = message;
                    break;
            }
        }
    }

    /**
     * Fills the activity's info fields for one item from fetched track info, then swaps dialog 3
     * for dialog 2.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1596186850_a74b8b5224 activity;
        final AudioItem item;

        TrackInfoDialogListener(final Audioplayer_1596186850_a74b8b5224 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed and the pending timeout is cancelled before any info field is
            // touched.
            this.activity.removeDialog(3);
            Audioplayer_1596186850_a74b8b5224.cancelTrackInfoTimeout(this.activity);
            this.activity.infoTitle = this.item.title;

            // A null trackInfo is allowed. Artist, album and genre then become empty strings, the
            // same values NoTrackInfo sets.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }

            // The comment is blank in every case, and the description comes from the item rather
            // than from the fetched info.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            // buildInfoText runs only after all six info fields are set. trackInfoReady turns true
            // only after it, just before dialog 2 is shown.
            Audioplayer_1596186850_a74b8b5224.buildInfoText(this.activity);
            this.activity.trackInfoReady = true;
            Audioplayer_1596186850_a74b8b5224.removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Same result as the listener with null track info, but removeInfoDialog runs before the fields
     * are set instead of after.
     */
    static final class NoTrackInfo implements Runnable {
        final Audioplayer_1596186850_a74b8b5224 activity;
        final AudioItem item;

        NoTrackInfo(final Audioplayer_1596186850_a74b8b5224 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audioplayer_1596186850_a74b8b5224.cancelTrackInfoTimeout(this.activity);
            Audioplayer_1596186850_a74b8b5224.removeInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_1596186850_a74b8b5224.buildInfoText(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Only removes dialog 3 and shows a long toast. The info fields, trackInfoReady and the
     * timeout are left untouched.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1596186850_a74b8b5224 activity;

        TrackInfoFailure(final Audioplayer_1596186850_a74b8b5224 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
