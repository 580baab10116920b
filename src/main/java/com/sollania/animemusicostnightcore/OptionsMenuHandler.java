package com.sollania.animemusicostnightcore;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The options that every screen shares: the up arrow closes the screen.
 */
public final class OptionsMenuHandler {
    private OptionsMenuHandler() {}

    public static boolean handleItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        // false tells the caller the item is not handled here, so it can handle it itself.
        return false;
    }
}
