// Stand-in for the ad service: ads are not rebuilt here. It loads no banner, shows no ad and has
// no interstitial to hand on, so every call leaves the screen as it is.
package com.ixsalin.sholawat.swan.puanissa;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** No ad: the banner layout stays empty. */
    public static void loadBanner(Activity activity, LinearLayout bannerLayout) {
    }

    public static void refresh() {
    }

    public static void onInterstitialHandled() {
    }
}
