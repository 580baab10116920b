package com.sollania.animemusicostnightcore;

import android.widget.Toast;

final class Audioplayer_1596186849_3d43111022$19 implements Runnable {
    final Audioplayer_1596186849_3d43111022 outer;
    
    Audioplayer_1596186849_3d43111022$19(final Audioplayer_1596186849_3d43111022 outer) {
        super();
        this.outer = outer;
    }
    
    /**
     * Failure path: closes dialog 3 and tells the user that track info could not be fetched,
     * instead of showing the info dialog.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
