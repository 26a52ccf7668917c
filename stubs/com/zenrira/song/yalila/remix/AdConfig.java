// Stand-in for the ad service's settings: only the ad positions the screens name. Ads are not
// rebuilt.
package com.zenrira.song.yalila.remix;

public final class AdConfig {

    private AdConfig() {
    }

    /** Where on a screen an ad is placed. */
    public enum AdPosition {
        CONTENT
    }
}
