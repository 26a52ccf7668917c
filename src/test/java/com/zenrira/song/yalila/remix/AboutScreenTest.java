/*
 * Robolectric tests of the about screen. The first test builds the screen through setup() and
 * checks its toolbar title, up arrow, text lines, status bar colour and which optional views are
 * shown or gone, then sends the home item and expects the screen to finish. The second test turns
 * analytics off before building the screen and expects the analytics notice to be hidden, so the
 * notice's visibility is decided while the screen is being set up.
 */
package com.zenrira.song.yalila.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    /**
     * Returns the plain text of the TextView with this id; any other kind of view gives a
     * ClassCastException.
     */
    private static String text(AndromoAboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAppDetailsAndUpArrowCloses() {
        AndromoAboutActivity a = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Song Player", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue((a.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(a, R.id.app_version));
        CharSequence developer = ((TextView) a.findViewById(R.id.app_developer)).getText();
        assertEquals("Developed by Sample Developer", developer.toString());
        // The developer line must carry exactly one StyleSpan, so part of it is styled; the cast
        // to Spanned fails if the view holds an unstyled String.
        assertEquals(1, ((Spanned) developer).getSpans(0, developer.length(), StyleSpan.class).length);
        assertEquals("Build 5.1.2/476", text(a, R.id.build_version));
        assertEquals("Copyright © 2019", text(a, R.id.copyright));
        assertEquals(a.getColor(R.color.primary_dark), a.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.about_separator).getVisibility());
        // All four of these views must be GONE in this build's configuration.
        for (int id : new int[]{R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());

        // android.R.id.home is the item the up arrow sends, and handling it must finish the
        // activity.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void analyticsNoticeHiddenWhileAnalyticsIsOff() {
        // Analytics is turned off before the screen is built, because the screen reads that state
        // while it is being set up.
        Analytics.disable();
        ActivityController<AndromoAboutActivity> c = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        assertEquals(View.GONE, c.get().findViewById(R.id.analytics_notice).getVisibility());
    }
}
