// Stand-in for the analytics service: keeps its on/off state; nothing is collected or sent.
package com.zenrira.song.yalila.remix;

import android.content.Context;

public final class Analytics {

    private static boolean enabled;

    private Analytics() {
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
