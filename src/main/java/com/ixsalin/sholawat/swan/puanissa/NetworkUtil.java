package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network state, for code that holds no Context. */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True while a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while a network that is not metered (such as Wi-Fi) is connected: queued downloads may run. */
    public static boolean canDownload() {
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
