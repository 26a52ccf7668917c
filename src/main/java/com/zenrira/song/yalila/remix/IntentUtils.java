package com.zenrira.song.yalila.remix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts the intents for the links of the HTML screens.
 */
final class IntentUtils {

    /** The extra that names the page a screen opens, a path inside its asset folder. */
    static final String NAVIGATION_PAGE = "com.zenrira.song.yalila.remix.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens the URL in another app (ACTION_VIEW, in a new task).
     *
     * @throws android.content.ActivityNotFoundException when no app takes it
     */
    static void openExternal(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the screen an andromo link names: andromo://Html149110/page2.html starts Html149110
     * with NAVIGATION_PAGE "/page2.html". False when the app has no such screen.
     */
    static boolean open(Activity activity, Uri uri) {
        ActivityInfo screen = findScreen(activity, uri.getHost());
        if (screen == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, screen.name);
        String page = uri.getPath();
        if (page != null && !page.equals("") && !page.equals("/")) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** The intent that sends a message to an sms: or smsto: link, with the given scheme. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri.buildUpon().scheme(scheme).build());
    }

    /**
     * The manifest's entry for a screen, named by its class name, simple (in the app's package)
     * or full; null when the manifest has no such activity.
     */
    static ActivityInfo findScreen(Context context, String name) {
        if (name == null || name.equals("")) {
            return null;
        }
        String className = name.indexOf('.') < 0 ? IntentUtils.class.getPackage().getName() + "." + name : name;
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
