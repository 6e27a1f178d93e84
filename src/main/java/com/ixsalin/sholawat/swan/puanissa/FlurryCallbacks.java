/*
 * Listens to Flurry agent events; a session start does nothing.
 */
package com.ixsalin.sholawat.swan.puanissa;

import com.flurry.android.FlurryAgentListener;

final class FlurryCallbacks implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
    }
}
