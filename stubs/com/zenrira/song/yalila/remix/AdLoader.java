// Stand-in for the ad service's loader: serves no ad and leaves the given layout empty. Ads are
// not rebuilt.
package com.zenrira.song.yalila.remix;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would place an ad for the position in the layout; places nothing. */
    public static void load(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
    }
}
