package com.sollania.animemusicostnightcore;

final class Audioplayer_1596186849_3d43111022$18 implements Runnable {
    final Audioplayer_1596186849_3d43111022 outer;
    final AudioItem item;
    
    Audioplayer_1596186849_3d43111022$18(final Audioplayer_1596186849_3d43111022 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Fallback with no track details: only the item's title and description are shown, and the
     * other fields are cleared.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1596186849_3d43111022.access$4900(outer);
        // Runs before the fields are filled, unlike the listener, where the same call follows
        // trackInfoReady.
        Audioplayer_1596186849_3d43111022.access$5100(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audioplayer_1596186849_3d43111022.access$4700(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
