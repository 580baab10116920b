package com.sollania.animemusicostnightcore;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad network, which is not part of this project: there are no ads here,
 * so the banner's place is closed.
 */
public final class AdsHelper {
    private AdsHelper() {}

    public static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onScreenShown() {
    }
}
