package com.sollania.animemusicostnightcore;

final class Audioplayer_1596186849_3d43111022$17 implements TrackInfoListener {
    final Audioplayer_1596186849_3d43111022 outer;
    final AudioItem item;
    
    Audioplayer_1596186849_3d43111022$17(final Audioplayer_1596186849_3d43111022 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * The info dialog (2) is shown only once every field has been set and trackInfoReady is true.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1596186849_3d43111022.access$4900(outer);
        outer.infoTitle = this.item.title;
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
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audioplayer_1596186849_3d43111022.access$4700(outer);
        outer.trackInfoReady = true;
        Audioplayer_1596186849_3d43111022.access$5100(outer);
        outer.showDialog(2);
    }
}
