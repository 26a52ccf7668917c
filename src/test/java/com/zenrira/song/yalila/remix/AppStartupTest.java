/*
 * Checks that the test application is the app's own application class, that
 * AndromoApplication.getContext() returns it, and that analytics starts on. It then sets the
 * analytics_opt_out preference and runs AppInitializer.initialize() again, which must turn
 * analytics off.
 */
package com.zenrira.song.yalila.remix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void startEnablesAnalyticsUnlessOptedOut() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        assertSame(app, AndromoApplication.getContext());
        assertTrue(Analytics.isEnabled());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("analytics_opt_out", true).commit();
        AppInitializer.initialize();
        assertFalse(Analytics.isEnabled());
    }
}
