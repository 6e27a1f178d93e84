/*
 * Checks the launcher's last list entry, which opens the store page for this app, using
 * Robolectric's shadow application to record which activity each click or call tries to start and
 * which toast appears. The first two tests start the launcher through StartApp, click the last
 * ListView row and read the next started intent. The other two call Market230212.runIntent through
 * the open helper, on a context whose resources return a chosen sub-link. That lets one test vary
 * the link, the activities that resolve and the installer package name. Turning checkActivities on
 * makes only intents with a registered handler start, which simulates a device without a store app
 * or browser.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market230212Test {
    /**
     * One application per test; its shadow holds the started-activity queue and the toasts that
     * every assertion reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStoreEntryOpensTheStorePage() throws Exception {
        ListView entries = StartApp.entries(StartApp.startLauncher());
        // The store entry is the last row, so its position is the count minus one; with five rows
        // it is 4.
        int store = entries.getCount() - 1;
        assertEquals(app.getString(R.string.Market230212_title), entries.getItemAtPosition(store));
        // No row view is needed for the click; the position is passed both as position and as id.
        entries.performItemClick(null, store, store);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // With checkActivities left off, Robolectric records the market: intent even though no
        // installed activity handles that scheme.
        assertEquals("market://details?id=com.ixsalin.sholawat.swan.puanissa", view.getDataString());
    }

    /** With no app for the store's link nor for its web page, a toast tells so. */
    @Test
    public void withNoAppForEitherLinkAToastTellsSo() throws Exception {
        // With checkActivities on, an intent that resolves to no activity is not recorded as
        // started. Both the market: link and its web fallback fail here, so the queue stays empty.
        shadowOf(app).checkActivities(true);
        ListView entries = StartApp.entries(StartApp.startLauncher());
        int store = entries.getCount() - 1;
        entries.performItemClick(null, store, store);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoStoreAppPlayLinksOpenTheirWebPages() {
        // Only a browser-like activity for VIEW on http and https is registered, so the market:
        // scheme still fails to resolve while the web address succeeds.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // The sub-link is appended to a web address. Details and search links go out as http while
        // the developer link goes out as https, as these three expectations show.
        assertEquals("http://play.google.com/store/apps/details?id=a.b", open("details?id=a.b"));
        assertEquals("https://play.google.com/store/apps/dev?id=7", open("dev?id=7"));
        assertEquals("http://play.google.com/store/search?q=sholawat", open("search?q=sholawat"));
    }

    @Test
    public void amazonAndSamsungInstallsOpenTheirOwnStores() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertEquals("amzn://apps/android?p=a.b", open("details?id=a.b"));
        // For this installer a developer link yields no started activity, and the user sees the
        // same toast as when no app can open the link.
        assertNull(open("dev?id=7"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Each open call builds a fresh activity, so changing the installer takes effect on the
        // next call.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.sec.android.app.samsungapps");
        assertEquals("samsungapps://ProductDetail/a.b", open("details?id=a.b"));
    }

    /** Runs the store link from an activity whose sub-link is {@code link}; returns the address opened. */
    private String open(String link) {
        // A real, fully set-up activity gives the wrapped context a working base for starting
        // activities and showing toasts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources res = activity.getResources();
        // A Resources copy built on the activity's own assets, metrics and configuration; only the
        // sub-link string is replaced, and every other id falls through to the real lookup.
        Resources linked = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market230212_sublink ? link : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that goes through the
        // application context still sees the replaced sub-link.
        new Market230212().runIntent(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return linked;
            }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        // Null means runIntent started nothing, as in the failing-installer case.
        return started == null ? null : started.getDataString();
    }
}
