package com.ixsalin.sholawat.swan.puanissa;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The store that installed the app, told by its package name, and the store links that
 * Market230212 opens.
 */
final class MarketHelper {
    private static final String DETAILS = "details?id=";
    private static final String SEARCH = "search?q=";

    static boolean isAmazonStore() {
        return "com.amazon.venezia".equals(getInstaller());
    }

    static boolean isSamsungStore() {
        return "com.sec.android.app.samsungapps".equals(getInstaller());
    }

    private static String getInstaller() {
        Context context = AndromoApplication.getAppContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /** The Amazon query for a Play sub-link (android?p=package, android?s=term), "" when there is none. */
    static String getAmazonQuery(String link) {
        if (link.startsWith(DETAILS)) {
            return "android?p=" + link.substring(DETAILS.length());
        }
        if (link.startsWith(SEARCH)) {
            return "android?s=" + link.substring(SEARCH.length());
        }
        return "";
    }

    /** The Galaxy Store page of a Play details sub-link, null for any other. */
    static String getSamsungLink(Context context, String link) {
        return link.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + link.substring(DETAILS.length()) : null;
    }

    /** Opens appUri in the store's app, or webUrl when no app takes it; a toast tells when neither opens. */
    static void openMarketLink(Context context, String appUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
