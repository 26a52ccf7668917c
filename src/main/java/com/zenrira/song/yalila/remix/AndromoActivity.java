package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and, where the screen allows them, its ads,
 * and joins the screens through the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The class names of the app's screens, from the string array activity_000_classes. */
    public abstract String[] getActivityClasses();

    /** The kind of screen, for logs. */
    protected abstract String getDisplayName();

    /** The screen's title. */
    protected abstract String getActivityTitle();

    /** Whether the screen shows ads. */
    protected abstract boolean isAdsEnabled();

    /** Sets the screen's content view. */
    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        if (isAdsEnabled())
            setupAds();
    }

    /**
     * Prepares the screen for ads; the screens place their ad views after calling it. No ad
     * network is configured, so there is nothing to prepare here.
     */
    public void setupAds() {
    }

    /**
     * After the screen's own items, adds one item for each other screen of getActivityClasses(),
     * titled with its manifest label, and one for About. Choosing one starts that screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            ActivityInfo screen = IntentUtils.findScreen(this, classes[i]);
            if (screen != null && !screen.name.equals(getClass().getName())) {
                menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, screen.loadLabel(getPackageManager()))
                        .setIntent(new Intent().setClassName(this, screen.name));
            }
        }
        menu.add(Menu.NONE, Menu.FIRST + classes.length, Menu.NONE, R.string.menu_about)
                .setIntent(new Intent(this, AndromoAboutActivity.class));
        return super.onCreateOptionsMenu(menu);
    }

    /** Starts the screen of an item added by onCreateOptionsMenu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's title from a string resource. */
    protected void setupTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Decides whether an ad network may show ads.
     */
    public static class AdPolicy {

        /** False for "none", the name used when no ad network is configured. */
        public boolean allows(Context context, String network) {
            return network != null && !"none".equals(network);
        }
    }
}
