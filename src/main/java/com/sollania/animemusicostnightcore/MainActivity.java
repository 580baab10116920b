package com.sollania.animemusicostnightcore;

/**
 * The launcher: the dashboard, with its action bar and ads.
 */
public class MainActivity extends DashboardActivity {
    @Override
    protected boolean hidesActionBar() {
        // false keeps the action bar visible on the launcher.
        return false;
    }

    @Override
    protected boolean showsAds() {
        return true;
    }
}
