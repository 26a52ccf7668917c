// Stand-in for the support library's MultiDex. The host loads the app from one class path, so
// there is no secondary dex file to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /** Nothing to install: every class is on the one class path. */
    public static void install(Context context) {
    }
}
