package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours from the current theme.
 */
final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The colour that the context's theme gives the attribute, following references.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
