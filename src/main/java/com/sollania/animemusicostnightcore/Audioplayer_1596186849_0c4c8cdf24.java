/*
 * Reuses the base player's screen and behaviour, but with its own playlist manager service and its
 * own track resources. Each hook of the base class is redirected to
 * Audioplayer_1596186849_0c4c8cdf24_PlaylistManager or to this player's arrays. Its playlist file
 * name comes from getSimpleName, so it differs from the base player's.
 */
package com.sollania.animemusicostnightcore;

import android.app.Service;
import android.content.Intent;

/**
 * An audio player with its own playlist manager and tracks.
 */
public class Audioplayer_1596186849_0c4c8cdf24 extends Audioplayer_1596186849_3d43111022 {
    @Override
    protected Class<? extends Service> managerClass() {
        return Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        // The base class builds both the broadcast actions it listens for and the actions it sends
        // from this prefix.
        return Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected Intent createLoadIntent() {
        // playlistFile yields Audioplayer_1596186849_0c4c8cdf24.playlist here.
        return Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist basePlaylist) {
        Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.setCurrentPlaylist(basePlaylist);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected int[] trackArrays() {
        // The order must stay files, titles, descriptions, track types, because the base class
        // reads the array by position.
        return new int[] {R.array.Audioplayer_1596186849_0c4c8cdf24_files, R.array.Audioplayer_1596186849_0c4c8cdf24_titles,
                R.array.Audioplayer_1596186849_0c4c8cdf24_descriptions, R.array.Audioplayer_1596186849_0c4c8cdf24_track_types};
    }
}
