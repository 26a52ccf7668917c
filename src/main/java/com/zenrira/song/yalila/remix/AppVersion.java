package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest gives it.
 */
final class AppVersion {

    private AppVersion() {
    }

    /**
     * The versionName of the app's package, or an empty string when the package is not found.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
