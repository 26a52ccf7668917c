package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: sets the screen's layout and, where the screen allows them, its ads.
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
