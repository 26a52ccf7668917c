/*
 * Starts the app as the launcher would and prints the application class, the first screen's title
 * and class, the page its WebView last loaded and its options menu titles. It asserts nothing, so
 * it fails only when a step throws. The launch intent's component names the activity class, which
 * is loaded by name and started with that same intent.
 */
package com.zenrira.song.yalila.remix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Application: " + app.getClass().getSimpleName());
        System.out.println("Screen:      " + screen.getTitle() + " (" + screen.getLocalClassName() + ")");
        // The first screen is expected to hold a WebView with the id webView1.
        System.out.println("Page:        " + shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu:        " + menu.getItem(i).getTitle());
        }
    }
}
