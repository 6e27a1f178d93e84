package com.ixsalin.sholawat.swan.puanissa;

/** When an InterstitialHelperBase runs the action that waits for its ad (its getState()). */
final class InterstitialState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_STOP = 2;
    static final int RUN_ON_STOP_OR_DESTROY = 3;

    private InterstitialState() {
    }
}
