package com.zenrira.song.yalila.remix;

import android.net.Uri;

/**
 * Gives the URIs that the HTML screens hand to other apps.
 */
final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The URI an intent for the link carries: the link with its scheme in lower case, since
     * intent filters match schemes case-sensitively.
     *
     * @param code a number the call sites pass (5432, 5418, 5383); what it stands for is not known,
     *             and it does not change the result
     */
    static Uri createIntent(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The URI to open outside the app for a link that the WebView would not keep.
     *
     * @throws IllegalArgumentException for a link without a scheme, a file: link or a page that
     *                                  stays in the WebView (UriUtils.isSupported)
     */
    static Uri toCustomUri(Uri uri) {
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme()) || UriUtils.isSupported(uri)) {
            throw new IllegalArgumentException("No outside URI for " + uri);
        }
        return uri.normalizeScheme();
    }
}
