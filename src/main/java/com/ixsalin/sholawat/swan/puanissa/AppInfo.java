package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;

/** The app's label (the manifest's android:label), e.g. for share texts. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
