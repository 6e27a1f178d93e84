package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Application class that keeps its resources and application context in static fields, so code
 * without a Context can reach them.
 */
public class AndromoApplication extends AirBopApplication {

    private static Resources appResources;
    private static Context appContext;
    private a watcher;

    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate uses any of them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.watcher = a.a;

        // Keep the application resources and context statically for any class to access.
        AndromoApplication.appResources = this.getResources();
        // getAppContext returns null until this line has run.
        AndromoApplication.appContext = this.getApplicationContext();

        // Load the shared instances early.
        EarlyInitializer earlyFirst = EarlyInitializer.Holder.INSTANCE;
        EarlyInitializer earlySecond = EarlyInitializer.Holder.INSTANCE;
        EarlyInitializer earlyThird = EarlyInitializer.Holder.INSTANCE;
        EarlyInitializer earlyFourth = EarlyInitializer.Holder.INSTANCE;

        // Set up Flurry
        com.flurry.android.a.a("5.0.11");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new FlurryCallbacks$1();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
                builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");

        // Startup tasks run after the early instances exist and before the late ones.
        StartupTasks.run();
        LateInitializer lateFirst = LateInitializer.Holder.INSTANCE;
        LateInitializer lateSecond = LateInitializer.Holder.INSTANCE;
    }

}
