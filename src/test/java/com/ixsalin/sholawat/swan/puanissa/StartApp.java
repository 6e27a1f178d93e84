package com.ixsalin.sholawat.swan.puanissa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README): the Application that the manifest names, then the
 * manifest's launcher screen, printing its title and entries.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the launcher activity that the manifest declares, as the home screen would. */
    static Activity startLauncher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity launcher = startLauncher();
        System.out.println("Screen: " + launcher.getTitle());
        ListView entries = entries(launcher);
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + i + ": " + entries.getItemAtPosition(i));
        }
    }

    static ListView entries(Activity launcher) {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        return (ListView) content.getChildAt(0);
    }
}
