/*
 * Opens a store page for a link fragment held in a string resource, picking the store by
 * ShareIntents build checks. Each link actually opened is logged to Analytics as a Market event.
 */
package com.sollania.animemusicostnightcore;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1596186850_aa91fc49c7 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1596186850_aa91fc49c7_sublink);
        if (ShareIntents.isAmazonBuild()) {
            String appPath = ShareIntents.toAmazonAppPath(sublink);
            if (appPath.length() > 0) {
                // The Amazon app URI has a matching Amazon web URL alongside it.
                String marketUri = "amzn://apps/" + appPath;
                ShareIntents.openMarketLink(context, marketUri, "http://www.amazon.com/gp/mas/dl/" + appPath);
                Analytics.logEvent("Market", marketUri, null);
            } else {
                // An empty Amazon path shows a toast and logs nothing.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (ShareIntents.isAlternateStoreBuild()) {
            String storeUri = ShareIntents.resolveStoreLink(context, sublink);
            // A null or empty resolved link does nothing at all: no toast and no log.
            if (storeUri != null && !storeUri.equals("")) {
                ShareIntents.openMarketLink(context, storeUri, storeUri);
                Analytics.logEvent("Market", storeUri, null);
            }
        } else {
            String marketUri = "market://" + sublink;
            String webUrl;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/" + sublink;
            } else {
                webUrl = "http://play.google.com/store/" + sublink;
            }
            ShareIntents.openMarketLink(context, marketUri, webUrl);
            Analytics.logEvent("Market", marketUri, null);
        }
    }
}
