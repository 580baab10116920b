package com.sollania.animemusicostnightcore;

import android.app.Service;
import android.content.Intent;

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
        return new int[] {R.array.Audioplayer_1596186850_a74b8b5224_files, R.array.Audioplayer_1596186850_a74b8b5224_titles,
                R.array.Audioplayer_1596186850_a74b8b5224_descriptions, R.array.Audioplayer_1596186850_a74b8b5224_track_types};
    }

    @Override
    protected PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
        return new Audioplayer_1596186850_a74b8b5224$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1596186850_a74b8b5224$17(this, item);
    }

    @Override
    protected Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1596186850_a74b8b5224$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audioplayer_1596186850_a74b8b5224$19(this);
    }
}
