/*
 * Runs InterstitialHelperBase's show and hide steps with a stub helper whose state and ad outcome
 * are fixed. The stub logs "ad" whenever showAd is called, and the waiting action logs "action",
 * so the log's order shows when the action runs in each state. show() clears the log first and
 * returns a copy, while the hide test reads the live log to see whether a later hide call adds the
 * pending action, and whether it adds it only once.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** When the action that waits for an interstitial runs, by the helper's state. */
public class InterstitialHelperBaseTest {
    final List<String> log = new ArrayList<>();
    final Runnable action = () -> log.add("action");

    /** A helper whose ad shows or not, in a given state. */
    class Helper extends InterstitialHelperBase {
        final int state;
        final boolean adShows;

        Helper(int state, boolean adShows) {
            this.state = state;
            this.adShows = adShows;
        }

        /**
         * Always ready and loading does nothing, so only state and adShows change the outcome.
         */
        @Override protected boolean isReady(Activity activity) { return true; }
        @Override protected int getState() { return state; }
        @Override protected boolean isLoaded() { return adShows; }
        @Override protected void load() { }

        @Override
        protected boolean showAd(Activity activity) {
            log.add("ad");
            return adShows;
        }
    }

    List<String> show(Helper helper) {
        log.clear();
        helper.show(null, action);
        return new ArrayList<>(log);
    }

    @Test
    public void showRunsTheActionByState() {
        assertEquals(Arrays.asList("action", "ad"), show(new Helper(InterstitialState.RUN_BEFORE_SHOW, true)));
        assertEquals(Arrays.asList("ad", "action"), show(new Helper(InterstitialState.RUN_AFTER_SHOW, true)));
        assertEquals(Arrays.asList("ad"), show(new Helper(InterstitialState.RUN_ON_STOP, true)));
        // When showAd reports that no ad showed, RUN_ON_STOP does not wait for a stop.
        assertEquals("without an ad it runs at once", Arrays.asList("ad", "action"), show(new Helper(InterstitialState.RUN_ON_STOP, false)));
    }

    @Test
    public void hideRunsThePendingActionOnce() {
        Helper onStop = new Helper(InterstitialState.RUN_ON_STOP, true);
        show(onStop);
        // hideOnDestroy does not release RUN_ON_STOP's action. The first hideOnStop does, and the
        // second adds nothing.
        onStop.hideOnDestroy();
        assertEquals(Arrays.asList("ad"), log);
        onStop.hideOnStop();
        onStop.hideOnStop();
        assertEquals(Arrays.asList("ad", "action"), log);

        Helper either = new Helper(InterstitialState.RUN_ON_STOP_OR_DESTROY, true);
        show(either);
        // For RUN_ON_STOP_OR_DESTROY, the destroy runs the action, and the stop that follows does
        // not run it again.
        either.hideOnDestroy();
        either.hideOnStop();
        assertEquals(Arrays.asList("ad", "action"), log);
    }
}
