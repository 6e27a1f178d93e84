/*
 * Starts the app under Robolectric and checks two paths. The launcher's list, built through
 * StartApp, must hold the five audio screen titles and then the store title, in that order. An
 * audio screen, opened after both of its services are bound, must offer "up" in its action bar,
 * and its parent intent must lead to Activity000.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the Application that the manifest names, the launcher's entries, and "up" from a screen back to it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp.Services services = new StartApp.Services();

    @Test
    public void theApplicationStartsAndTheLauncherListsTheScreensThenTheStore() throws Exception {
        assertTrue(app instanceof AndromoApplication);
        assertSame(app, AndromoApplication.getAppContext());
        ListView entries = StartApp.entries(StartApp.startLauncher());
        int[] titles = {R.string.Audio270679_activity_title, R.string.Audio270687_activity_title,
                R.string.Audio270691_activity_title, R.string.Audio270694_activity_title,
                R.string.Audio270703_activity_title, R.string.Market230212_title};
        // Counting first catches an extra entry, which the loop below would miss because it stops
        // at titles.length.
        assertEquals(titles.length, entries.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(app.getString(titles[i]), entries.getItemAtPosition(i));
    }

    @Test
    public void upFromAScreenLeadsToTheLauncher() throws Exception {
        // Both services are bound before the screen opens, as in each audio screen test here.
        services.bind(AudioService.class, "audio.action.START");
        services.bind(AudioCacheService.class, "AudioCache.action.START");
        Audio270679 screen = StartApp.open(Audio270679.class, R.string.Audio270679_activity_title).get();
        // Only the DISPLAY_HOME_AS_UP bit is tested, so other display options may be set alongside
        // it.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Activity000.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
