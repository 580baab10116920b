package com.sollania.animemusicostnightcore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Links to the app in the stores, and the intent that shares it.
 */
public final class ShareIntents {
    /**
     * The Play link and toAmazonAppPath both use this prefix, so a sublink built with it can be
     * rewritten to the Amazon form.
     */
    private static final String DETAILS = "details?id=";

    private ShareIntents() {}

    /** A chooser that sends the app's name and Play link as text. */
    public static Intent createShareIntent(Context context) {
        String appName = context.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, appName)
                .putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/" + DETAILS + context.getPackageName());
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }

    /** Opens uri, or webUrl when no app takes uri. */
    public static void openMarketLink(Context context, String uri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // resolveActivity is null when no installed app handles the uri's scheme. The web URL is
        // then opened instead, usually in a browser.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        // startActivity can still fail, for example when nothing handles webUrl either. A toast is
        // shown instead of letting the exception escape.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isAmazonBuild() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Turns a details?id=X sublink into Amazon's android?p=X; anything else gives "". */
    public static String toAmazonAppPath(String sublink) {
        // Example: "details?id=pkg" gives "android?p=pkg", and "developer?id=X" gives "".
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /** True on makers' devices that ship their own store instead of Google Play. */
    public static boolean isAlternateStoreBuild() {
        // Compares the maker name ignoring case, so any capitalisation of either maker matches.
        return "Huawei".equalsIgnoreCase(Build.MANUFACTURER) || "Honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** That store's link for the sublink when an installed app opens it, else "". */
    public static String resolveStoreLink(Context context, String sublink) {
        String uri = "appmarket://" + sublink;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).resolveActivity(context.getPackageManager()) != null ? uri : "";
    }
}
