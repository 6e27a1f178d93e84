/*
 * Application subclass that prepares the process before any screen runs. It installs multidex
 * support, stores the application context and resources in static fields, and then runs setup in a
 * fixed order: early shared instances, Flurry analytics, StartupTasks, then late shared instances.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    private static Resources appResources;
    private static Context appContext;
    private RefWatcher watcher;

    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext, ahead of onCreate, so classes outside the
        // main dex can be loaded by everything in onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Leak watching is switched off here: RefWatcher.DISABLED is assigned rather than
        // installing a live watcher.
        this.watcher = RefWatcher.DISABLED;

        // Keep the application resources and context statically for any class to access.
        AndromoApplication.appResources = this.getResources();
        AndromoApplication.appContext = this.getApplicationContext();

        // Load the shared instances early.
        EarlyInitializer early = EarlyInitializer.Holder.INSTANCE;

        // Set up Flurry
        FlurryAgent.setVersionName("5.0.11");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new FlurryCallbacks())
                .build(this, "YOUR_FLURRY_API_KEY");

        StartupTasks.run();
        LateInitializer late = LateInitializer.Holder.INSTANCE;
    }

}
