package com.zenrira.song.yalila.remix;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and rewrites the links the HTML screens meet.
 */
final class UriUtils {

    /** Texts longer than this are cut by formatForDisplay. */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** Whether the link names a screen of the app (scheme andromo). */
    static boolean isAndromo(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** The link as a toast shows it: the whole URI, decoded. */
    static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A tel: URI that holds just the number: separators, spaces and a leading "//" are dropped,
     * so tel://+1 555-0100 gives tel:+15550100.
     */
    static Uri toTelUri(Uri uri) {
        String number = PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
        return Uri.parse("tel:" + Uri.encode(number, "+*,;"));
    }

    /**
     * Whether the page stays in the WebView while links open outside: bundled pages
     * (file:///android_asset/...), about: and data: pages.
     */
    static boolean isSupported(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith("/android_asset/");
        }
        return "about".equals(scheme) || "data".equals(scheme);
    }

    /** The text cut to 40 characters, ending in an ellipsis when it was longer. */
    static String formatForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
