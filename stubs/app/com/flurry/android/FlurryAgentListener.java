// Stand-in for the Flurry analytics listener type (see FlurryAgent): analytics is not rebuilt here.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
