/*
 * Application class that installs MultiDex when the base context is attached. In onCreate it
 * stores the context and resources statically, then runs AppInitializer. getContext returns null
 * until onCreate has run, and applyAnalyticsPolicy relies on that stored context.
 */
package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Application class that keeps the application context and applies the analytics policy.
 */
public class AndromoApplication extends AirBopApplication {

    private static Context appContext;

    private static Resources resources;

    public static Context getContext() {
        return appContext;
    }

    static void applyAnalyticsPolicy(boolean optOut) {
        if (optOut)
            Analytics.disable();
        else
            Analytics.enable(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded during initialization.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.initialize();
    }

}
