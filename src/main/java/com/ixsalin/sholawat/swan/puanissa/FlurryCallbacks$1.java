package com.ixsalin.sholawat.swan.puanissa;

import com.flurry.android.FlurryAgentListener;

final class FlurryCallbacks$1 implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
    }
}
