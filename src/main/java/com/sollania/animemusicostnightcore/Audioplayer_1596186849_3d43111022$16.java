package com.sollania.animemusicostnightcore;

final class Audioplayer_1596186849_3d43111022$16 implements PlaylistRequest.PlaylistCallback {
    final Audioplayer_1596186849_3d43111022 outer;
    final AudioItem item;
    
    Audioplayer_1596186849_3d43111022$16(final Audioplayer_1596186849_3d43111022 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep their message; other codes are ignored.
        if (n == -3 || n == -1) {
            outer.playlistErrorMessage = s;
        }
    }
    
    @Override
    public final void onPlaylistResult(final PlaylistResult playlistResult) {
        // The result is handed back to the outer class together with the item that was requested.
        Audioplayer_1596186849_3d43111022.access$3200(outer, item, playlistResult);
    }
}
