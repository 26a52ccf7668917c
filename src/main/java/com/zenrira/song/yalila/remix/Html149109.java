/*
 * Shows one WebView screen and decides where each link the page opens should go. onCreate
 * configures the WebView and loads one of three things in priority order: a bundled asset page
 * named by an intent extra, the saved WebView state, or a default URL from resources. Two inner
 * clients share the activity's fields. PageClient records lastUrl and the loading flag as pages
 * start and finish, shows an offline dialog when the current page fails, and routes links by
 * scheme to other apps or back to the WebView. ChromeClient answers geolocation prompts by parking
 * the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult receives
 * request code 1.
 */
package com.zenrira.song.yalila.remix;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html149109 extends AndromoActivity {

    /**
     * Fine and coarse location are requested together under request code 1, and
     * onRequestPermissionsResult only treats that code as a geolocation answer.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Static, so every instance of this screen shares one ad policy; isAdsEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.AdPolicy helper = new AndromoActivity.AdPolicy();

    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists, and every use
     * checks for null.
     */
    MenuItem refreshItem;

    int lastRequestCode = -1;

    private String lastUrl;
    private int savedPageId = -1;

    /**
     * When false, sms and smsto links go to launchIntentForUri and other links load in the
     * WebView. When true, handleUrl sends every link that UriUtils.isSupported rejects to another
     * app.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load
     * starts with the refresh item expanded.
     */
    private boolean loading = false;
    /**
     * True only between onResume and onPause; showOfflineDialog builds no dialog while the screen
     * is paused.
     */
    private boolean resumed;

    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending WebView geolocation callback and its origin, held while the runtime permission
     * request or the rationale dialog is open.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getDisplayName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149109_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        return helper.allows(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        // Loads the content-position ad into the contentAdLayout container of the webview_main
        // layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it through reflection. A
     * null webView makes this a no-op, and lookup, access or invocation failures are silently
     * ignored.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
                // no such method ...
            } catch (IllegalAccessException ignored) {
                // inaccessible ...
            } catch (InvocationTargetException ignored) {
                // error thrown when calling method ...
            }
        }
    }

    /**
     * Expands the refresh action view to show a load is in progress; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTitle(R.string.Html149109_activity_title);

        // Creates the CookieSyncManager instance that onResume, onPause and onPageFinished later
        // fetch with getInstance, so it must run before those callbacks.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored in the app's private databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, hence the
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed, with its MIME type, to any app that can view it. If no activity
        // matches, IntentUtils.openExternal is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternal(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may return null, so both null and "" count as no extra and fall through
        // to the saved state or the default page.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.zenrira.song.yalila.remix.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html149109" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores the back and forward list that onSaveInstanceState stored with
            // webView.saveState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html149109_webview_content));
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page may start loading before the menu is inflated, so the loading indicator is
        // applied here once refreshItem exists.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when no earlier page remains does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // lastUrl is used instead of reload() because, after an error,
                    // showOfflineDialog leaves about:blank as the current page and reload() would
                    // reload that blank page.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The WebView is paused and cookie syncing stops while the screen is in the background;
        // onResume reverses both.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only geolocation requests with a pending callback are handled here; any other result
        // goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // granted only if there is at least one result and all of them are granted
            boolean passed = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    passed = false;
                    break;
                }
            }

            // The third argument is false, so WebView does not remember the decision. Clearing
            // both fields afterwards stops a later result from answering an old prompt.
            geoCallback.invoke(geoOrigin, passed, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView back and forward list for the restoreState branch in onCreate.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota overflow is granted twice the estimated size; an estimate of 5 MB sets
            // the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: deny when geolocation is off, allow when both permissions
            // are already granted, otherwise ask the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            } else if (ContextCompat.checkSelfPermission(Html149109.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html149109.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored before asking, because the answer arrives later in
                // onRequestPermissionsResult or in the dialog handlers.
                geoCallback = callback;
                geoOrigin = origin;

                // The explanatory dialog appears only when the system reports that a rationale
                // should be shown; otherwise the system request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html149109.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html149109.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = getString(R.string.location_permission_request);

                    // One listener serves both buttons and branches on which: OK makes the system
                    // request, Cancel denies the origin without asking the system.
                    DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Html149109.this,
                                            locationPermissions,
                                            1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog with Back or an outside touch also denies the origin.
                    DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Html149109.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, okHandler)
                            .setNegativeButton(android.R.string.cancel, okHandler)
                            .setOnCancelListener(cancelHandler)
                            .create().show();
                } else {
                    ActivityCompat.requestPermissions(
                            Html149109.this,
                            locationPermissions,
                            1);
                }
            }
        }
    }

    private final class PageClient extends WebViewClient {

        /**
         * Last URL the WebView loaded or handed to another app. An about:blank navigation uses its
         * scheme to decide whether to replay an app launch or reload the page.
         */
        String lastLoadedUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh indicator and flushes cookies to
            // storage.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // When the blank page that showOfflineDialog loads finishes, the whole back and
            // forward history is cleared, so Back leaves the screen instead of walking old pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so lastUrl keeps the real page that failed, which Retry and
            // the refresh item reload.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Besides main pages, this overload can also report failures of single resources;
            // showOfflineDialog ignores every failing URL that differs from lastUrl.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only a failure of the page last started counts; a failing image URL differs from
            // lastUrl and is ignored. The page is blanked even when no dialog can be shown.
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // The dialog is skipped while paused or finishing, since it would need a visible
                // activity window.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Html149109.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (lastUrl != null) {
                                // lastUrl is read when Retry is clicked; the blank page loaded
                                // above does not overwrite it because onPageStarted skips
                                // about:blank.
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ callback passes a Uri directly, while the older overload below parses a
            // string.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are recorded and return true, so the WebView loads nothing.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastLoadedUrl = url;
                return true;
            }
        }

        // Returns true when the WebView must not load the URL itself.
        private boolean handleUrl(final WebView view, Uri uri) {
            // The branches are tested in order and the first match wins. tel, mailto, geo, market
            // and vnd.youtube always go to other apps, while sms and smsto do so here only when
            // externalLinks is false.
            String schemeUri = uri.getScheme();
            String stringUri = uri.toString();
            boolean handled;

            // Links accepted by UriUtils.isAndromo go to IntentUtils.open; a false result shows a
            // toast naming the link, and the WebView never loads it.
            if (UriUtils.isAndromo(uri)) {
                if (!IntentUtils.open(Html149109.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.describe(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                handled = true;
            } else if ("tel".equals(schemeUri)) {
                // launchIntent records lastLoadedUrl before starting the dialer, and the link
                // counts as handled even if the launch fails and only the toast appears.
                launchIntent(
                        Intent.ACTION_DIAL,
                        IntentFactory.createIntent(UriUtils.toTelUri(uri), 5432),
                        R.string.dialer_not_available);
                handled = true;
            } else if (!externalLinks && ("sms".equals(schemeUri) || "smsto".equals(schemeUri))) {
                launchIntentForUri(IntentFactory.createIntent(uri, 5432), schemeUri);
                handled = true;
            } else if ("mailto".equals(schemeUri)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.createIntent(uri, 5418),
                        R.string.no_email_clients_configured);
                handled = true;
            } else if ("geo".equals(schemeUri)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.createIntent(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                handled = true;
            } else if ("market".equals(schemeUri)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.createIntent(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                handled = true;
            } else if ("vnd.youtube".equals(schemeUri)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.createIntent(uri, 5383),
                        R.string.no_app_found_to_open_url);
                handled = true;
            } else if (externalLinks) {
                Uri customUri = null;
                String customUrl = null;

                try {
                    // Supported links stay in the WebView; any other link is converted by
                    // IntentFactory.toCustomUri and opened in another app.
                    if (UriUtils.isSupported(uri)) {
                        lastLoadedUrl = stringUri;
                        return false;
                    }

                    // try to obtain a custom URI for the link
                    customUri = IntentFactory.toCustomUri(uri);
                    customUrl = customUri.toString();

                    try {
                        IntentUtils.openExternal(view.getContext(), customUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = customUrl;
                    handled = true;

                } catch (Exception e) {
                    String failedUrl;

                    if (UriUtils.isSupported(uri)) {
                        failedUrl = UriUtils.formatForDisplay(UriUtils.describe(uri));
                    } else if (customUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.describe(customUri)),
                                Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = customUrl;
                        return true;
                    } else {
                        failedUrl = UriUtils.describe(uri);
                    }

                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, failedUrl),
                            Toast.LENGTH_SHORT).show();

                    lastLoadedUrl = stringUri;
                    handled = true;
                }
            } else if ("file:///android_asset/webkit/".equals(stringUri)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(stringUri)) {
                boolean retry;

                Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
                if (lastLoadedUri != null) {
                    String lastLoadedScheme = lastLoadedUri.getScheme();
                    retry = "andromo".equals(lastLoadedScheme)
                            || "tel".equals(lastLoadedScheme)
                            || "mailto".equals(lastLoadedScheme)
                            || "geo".equals(lastLoadedScheme)
                            || "market".equals(lastLoadedScheme)
                            || "vnd.youtube".equals(lastLoadedScheme)
                            || "sms".equals(lastLoadedScheme)
                            || "smsto".equals(lastLoadedScheme);
                } else {
                    retry = false;
                }

                if (retry) {
                    handleUrl(view, lastLoadedUri);
                    handled = true;
                } else {
                    view.loadUrl(lastLoadedUrl);
                    handled = true;
                }
            } else {
                // Any other URL is recorded and loaded by the WebView itself.
                lastLoadedUrl = stringUri;
                handled = false;
            }
            return handled;
        }

        /**
         * Records the URI first, so an about:blank navigation can replay it even when no app
         * accepts it. Any exception becomes the toast, and an errorResId of 0 suppresses the
         * toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorResId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentUtils.createIntent with the scheme. Any launch failure
         * shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String schemeUri) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, schemeUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                final int errorResId = R.string.no_app_found_to_open_url;
                Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
