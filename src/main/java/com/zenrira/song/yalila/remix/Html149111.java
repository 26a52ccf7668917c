/*
 * Shows bundled HTML pages or a configured start URL in a WebView, and sends links with special
 * schemes to other apps. onCreate configures the WebView, installs UrlWebViewClient for navigation
 * and load errors and ChromeWebClient for storage quota and location prompts, then picks the first
 * page from an intent extra, saved state or a string resource. Both clients share activity state:
 * currentUrl holds the page being loaded for refresh and retry, pageLoading and refreshItem drive
 * the loading indicator in the menu, and isResumed gates the error dialog. A location prompt is
 * parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it
 * under request code 1.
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

/**
 * Activity whose lifecycle callbacks forward pause and resume to the WebView and to cookie
 * syncing, and whose back key walks WebView history before leaving.
 */
public class Html149111 extends AndromoActivity {
    /**
     * Requested together under request code 1; the prompt handler allows location at once only
     * when both are already granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so every instance shares it; isAdsEnabled asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks for null
     * first.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; showErrorDialog builds its dialog only while this is
     * true.
     */
    private boolean isResumed;
    WebView webView;

    /**
     * Read in onCreate and in the geolocation prompt; while false, every prompt is denied
     * immediately.
     */
    private boolean geolocationEnabled = false;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * One flag feeds five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    int defaultIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, links the WebView does not support locally are opened outside, and sms links skip
     * their own branch and take that external path.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Last non-blank URL whose load started; refresh and retry reload it, and showErrorDialog
     * reacts only to failures of exactly this URL.
     */
    private String currentUrl;


    /**
     * Decides which links stay in the WebView, records the last handled link in lastUrl, and turns
     * main-page load failures into a retry dialog.
     */
    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Replayed when the WebView lands on about:blank, so it must hold the link that was handed
         * off or loaded last.
         */
        String lastUrl;

        private UrlWebViewClient() {
            this.lastUrl = "";
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            } else {
                return handleUrl(webView, Uri.parse(url));
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads funnel into handleUrl; this one receives the request object on API 24
            // and up.
            return handleUrl(view, request.getUrl());
        }

        private boolean launchIntentWithAction(String action, Uri uri, int errorMsg) {
            // Recorded before launching so that a following about:blank can replay this link.
            this.lastUrl = uri.toString();
            try {
                Html149111.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // An errorMsg of 0 means fail silently; callers in handleUrl ignore the returned
                // false and still report the link as handled.
                if (errorMsg != 0) {
                    Toast.makeText(Html149111.this.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchIntentForUri(Uri uri, String type) {
            this.lastUrl = uri.toString();
            try {
                // The scheme string is passed as the type for the intent; any launch failure shows
                // the generic no-app toast.
                Html149111.this.startActivity(IntentUtils.createIntent(uri, type));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html149111.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is consumed and false to let the WebView load it. Branch
         * order matters: the fixed schemes are checked before useExternalHandler, so tel, mailto,
         * geo and market links always go to other apps, while sms reaches its own branch only when
         * the external handler is off.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String customUrl;
            Uri customUri;
            String scheme = uri.getScheme();
            String stringUri = uri.toString();
            // Custom-scheme links go to IntentUtils.open; a failure shows a toast naming the link,
            // and the link counts as handled either way.
            if (UriUtils.isAndromo(uri)) {
                if (!IntentUtils.open(Html149111.this, uri)) {
                    Toast.makeText(Html149111.this.getApplicationContext(), Html149111.this.getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // For example a "tel:" link becomes an ACTION_DIAL intent, with
                // dialer_not_available shown if nothing can dial.
                launchIntentWithAction(Intent.ACTION_DIAL, IntentFactory.createIntent(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html149111.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.createIntent(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.createIntent(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html149111.this.useExternalHandler) {
                // Reset so the catch block can tell whether conversion succeeded before the
                // failure.
                customUrl = null;
                customUri = null;
                try {
                    // local pages stay in the WebView, everything else is opened outside
                    if (UriUtils.isSupported(uri)) {
                        this.lastUrl = stringUri;
                        return false;
                    }
                    // If toCustomUri throws, customUri stays null and the catch block names the
                    // original uri instead.
                    customUri = IntentFactory.toCustomUri(uri);
                    customUrl = customUri.toString();
                    try {
                        // A missing handler is caught here, so the link still counts as handled
                        // and lastUrl still moves to the converted URL.
                        IntentUtils.openExternal(webView.getContext(), customUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html149111.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = customUrl;
                    return true;
                } catch (Exception e) {
                    // The toast names the original uri when it is locally supported, the converted
                    // one when conversion got that far, and the original otherwise.
                    if (UriUtils.isSupported(uri)) {
                        Toast.makeText(Html149111.this.getApplicationContext(), Html149111.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.describe(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = stringUri;
                    } else if (customUri != null) {
                        Toast.makeText(Html149111.this.getApplicationContext(), Html149111.this.getString(R.string.failed_to_open_url, UriUtils.describe(customUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = customUrl;
                    } else {
                        Toast.makeText(Html149111.this.getApplicationContext(), Html149111.this.getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = stringUri;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(stringUri)) {
                // This exact asset URL is always loaded inside the WebView.
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(stringUri)) {
                    // a blank page after an external link: replay the last link or reload it
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            handleUrl(webView, lastUri);
                            return true;
                        }
                    }
                    webView.loadUrl(this.lastUrl);
                    return true;
                }
                // Ordinary link: remember it and let the WebView load it.
                this.lastUrl = stringUri;
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that after an error replaces the page, currentUrl still
            // names the failed page for retry and refresh.
            if (!url.equals("about:blank")) {
                Html149111.this.currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();

        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            pageLoading = false;
            // Collapsing the action view ends the indicator that showLoadingIndicator expanded.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies from this load to storage.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // clearHistory drops the whole back list, so the back key cannot return to the
                // blank placeholder or the pages before it.
                webView.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback reports only main-frame failures with their URL.
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback also fires for subresources; the URL comparison in showErrorDialog
            // filters those out.
            showErrorDialog(view, request.getUrl().toString());
        }

        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only a failure of the page currently being loaded counts; the page is replaced with
            // about:blank before any dialog so the WebView's own error page is not left on screen.
            if (Html149111.this.currentUrl != null && Html149111.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // Skipped while paused or finishing, when showing a dialog could fail; the blank
                // page stays either way.
                if (Html149111.this.isResumed && !Html149111.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149111.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl is read at click time, not when the dialog was built.
                            if (Html149111.this.currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }


    /**
     * Handles storage quota requests and location prompts from page scripts.
     */
    private final class ChromeWebClient extends WebChromeClient {
        private ChromeWebClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, for example 10 MB for an estimated 5 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html149111.this.geolocationEnabled) {
                // Both permissions already granted: allow without retaining, so the page may be
                // asked again next time.
                if (ContextCompat.checkSelfPermission(Html149111.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html149111.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // remember the request until the permission result arrives
                Html149111.this.pendingGeoCallback = callback;
                Html149111.this.pendingGeoOrigin = origin;
                // A rationale is shown when either permission was denied before; OK requests the
                // permissions, while Cancel or dismissing the dialog denies through the pending
                // callback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html149111.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html149111.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html149111.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener multiClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html149111.this.pendingGeoCallback.invoke(Html149111.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html149111.this, Html149111.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html149111.this).setMessage(message).setPositiveButton(android.R.string.ok, multiClickListener).setNegativeButton(android.R.string.cancel, multiClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Html149111.this.pendingGeoCallback.invoke(Html149111.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    // No rationale needed, so the system dialog is requested directly and its
                    // answer arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html149111.this, locationPermissions, 1);
                }
            } else {
                // Location feature off: deny without retaining.
                callback.invoke(origin, false, false);
            }
        }
    }

    // Returns false if any decoded path segment of the URL steps up to a parent folder.
    private static boolean isInsideAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void callWebViewMethod(String methodName) {
        // Does nothing without a WebView; getMethod finds only public methods, and a missing one
        // is swallowed with the other failures.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getDisplayName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149111_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        // Ads are shown only when adHelper allows them for the key "none".
        return adHelper.allows(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        // Fills the content ad slot; onCreate also loads the same slot at its end.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * Expanding the refresh action view is the loading indicator; onPageFinished collapses it.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTitle(R.string.Html149111_activity_title);
        CookieSyncManager.createInstance(this);
        // Starts empty so a missing intent follows the same path as a missing extra.
        String navigationPage = "";
        this.webView = (WebView) findViewById(R.id.webView1);
        // Clients are installed before any load below so the first page already goes through them.
        this.webView.setWebChromeClient(new ChromeWebClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database storage lives under the app's private data folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookies can only be set on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are offered to an app that views the URL with its MIME type; with none
                // available the URL is opened externally instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html149111.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternal(Html149111.this.webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.zenrira.song.yalila.remix.NAVIGATION_PAGE");
        }
        // With no extra, a recreated activity restores its saved WebView history; a fresh start
        // loads the configured start URL.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html149111_webview_content));

            }
        } else {
            String pageUrl = "file:///android_asset/Html149111" + navigationPage;
            if (isInsideAssetFolder(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Html149111_webview_content));
            }
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, onPageStarted found no item, so the indicator
        // is shown here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks WebView history; the activity handles it only when there is nothing to
        // go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reloading currentUrl rather than the shown page means that after an error
                    // left about:blank on screen, refresh retries the failed page.
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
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
        // Pauses the WebView and cookie sync; clearing isResumed keeps error dialogs from being
        // built while paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a pending location prompt; other request codes go to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // location is allowed only if every requested permission was granted
            boolean allow = false;
            // allow becomes true only when the loop reaches the end, so an empty result (a
            // cancelled request) denies. For example [GRANTED, DENIED] breaks at index 1 and
            // denies.
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int i = 0;
                while (true) {
                    if (i < length) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            break;
                        }
                        i++;
                    } else {
                        allow = true;
                        break;
                    }
                }
            }
            // Not retained, so the next prompt asks again; the pending fields are cleared so a
            // late result is ignored.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirror of onPause; isResumed re-enables error dialogs.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the bundle; onCreate restores it only when no navigation
        // extra was given.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
