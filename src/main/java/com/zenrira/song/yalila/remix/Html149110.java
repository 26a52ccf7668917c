/*
 * Shows bundled or configured web pages in a WebView and sends special links to other apps. It
 * also handles downloads, location permission prompts and failed page loads. onCreate configures
 * the WebView and picks the first page: a navigation extra naming a bundled asset page first, then
 * saved WebView state, then a URL from string resources. PageClient keeps two URLs in step with
 * loading. currentUrl feeds refresh and error retry, and lastUrl lets an about:blank load replay
 * the last request. ChromeClient stores a pending geolocation callback and origin, and
 * onRequestPermissionsResult answers it for request code 1. The lifecycle methods forward pause
 * and resume to the WebView and cookie sync, and set the resumed flag that gates the error dialog.
 */
package com.zenrira.song.yalila.remix;

import android.Manifest;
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Html149110 extends AndromoActivity {
	/**
	 * Static, so every instance of this activity shares one policy object; isAdsEnabled asks it
	 * with the key "none".
	 */
	private static AdPolicy helper = new AdPolicy();
	/**
	 * The last non-blank URL whose load started. Refresh reloads it, and handleLoadError compares
	 * it with the failing URL to tell a page failure from a subresource failure.
	 */
	private String currentUrl;
	WebView webView;
	int pendingFlag = -1;
	MenuItem refreshItem;
	private int lastRequestCode = -1;
	/**
	 * When true, links that no earlier branch of shouldOverrideUri handles are sent to an outside
	 * app unless UriUtils.isSupported accepts them. sms and smsto links then skip their own
	 * branch.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the loading state.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and ChromeClient's prompt handling; when false,
	 * every location prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and the wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingOrigin when a runtime permission request must run before the page
	 * can be answered. Both are cleared once onRequestPermissionsResult replies.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingOrigin = null;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
	 */
	private boolean resumed;

	/**
	 * Requested together under request code 1; the location grant is given only if every entry
	 * comes back granted.
	 */
	private static String[] permissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	// Invokes a no-argument WebView method by name; missing or failing methods are ignored.
	private void callWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (final NoSuchMethodException e) {
			} catch (final IllegalAccessException e) {
			} catch (final InvocationTargetException e) {
			}
		}
	}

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
		return getString(R.string.Html149110_activity_title);
	}

	@Override
	protected final boolean isAdsEnabled(){
		return helper.allows(this, "none");
	}

	@Override
	protected final void setContentLayout(){
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void setupAds(){
		super.setupAds();

		AdLoader.load(this,(LinearLayout)findViewById(R.id.contentAdLayout),AdConfig.AdPosition.CONTENT);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it. Does
	 * nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTitle(R.string.Html149110_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package "a.b" stores web databases under
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets some insecure subresources load on secure pages, and
			// third-party cookies are accepted for this WebView from Lollipop on.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is only set on API 8 and later.
		if (Build.VERSION.SDK_INT>7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available without on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to any app that views the URL with its MIME type. If none exists,
		// the bare URL goes to IntentUtils.openExternal.
		webView.setDownloadListener(new DownloadListener(){
			@Override
			public final void onDownloadStart(final String url, final String userAgent,
								final String contentDisposition, final String mimetype,
								final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);				
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException ane) {
					IntentUtils.openExternal(webView.getContext(), url);
				}				
			}
		});

		Intent activityIntent = getIntent();
		String page = "";

		// getStringExtra can return null when the extra is absent; the check below covers both
		// null and "".
		if (activityIntent != null) page = activityIntent.getStringExtra("com.zenrira.song.yalila.remix.NAVIGATION_PAGE");

		// The navigation extra wins over saved state, so a recreated activity that still carries
		// the extra reloads that page instead of restoring history.
		if (page != null && !page.equals("")) {
			page = "file:///android_asset/Html149110" + page;
			webView.loadUrl(page);
		} else if (savedInstanceState != null) {
                        // Restore the state of the WebView.
			webView.restoreState(savedInstanceState);
		} else webView.loadUrl(getString(R.string.Html149110_webview_content));

		AdLoader.load(this,(LinearLayout)findViewById(R.id.contentAdLayout),AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the back-forward list so onCreate can restore it when no navigation extra is
		// present.
		webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Cached so PageClient callbacks can expand or collapse it; if a load is already running,
		// it is expanded now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			refreshMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:{
				if (webView != null) {
					// Loading currentUrl instead of calling reload() means that after an error has
					// replaced the page with about:blank, refresh returns to the failed page.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
                        webView.reload();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, stops cookie syncing and clears resumed, which
		// suppresses error dialogs until onResume.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is none does the activity handle
		// the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
									final long currentQuota, final long estimatedSize,
									final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated need, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
										final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// Both fine and coarse location must already be granted. The third argument false
				// means the WebView does not retain the decision for later prompts.
				if((ContextCompat.checkSelfPermission(Html149110.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Html149110.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
					return;
				}

				// Stored before asking so the dialog or onRequestPermissionsResult can answer
				// later; a second prompt before that reply overwrites the first.
				pendingLocationCallback = callback;
				pendingOrigin = origin;
				// When the system advises a rationale, a dialog explains first. OK requests the
				// permissions, while Cancel or dismissing the dialog denies the origin.
				if(ActivityCompat.shouldShowRequestPermissionRationale(Html149110.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html149110.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html149110.this, permissions, 1);
								break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingLocationCallback.invoke(pendingOrigin, false, false);
								break;
							}
						}
					};
					final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingLocationCallback.invoke(pendingOrigin, false, false);
						}
					};
					final String message = getString(R.string.location_permission_request);
					final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149110.this);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, listener);
					builder.setNegativeButton(android.R.string.cancel, listener);
					builder.setOnCancelListener(onCancelListener);
					builder.create().show();
				}
				else {
					// No rationale needed, so the system request is made directly.
					ActivityCompat.requestPermissions(Html149110.this, permissions, 1);
				}
			}
			else {
				// Geolocation is off, so the page is refused without asking the user.
				callback.invoke(origin, false, false);
            }
		}

	}

	private final class PageClient extends WebViewClient {

        /**
         * The last URL handled or handed to another app. An about:blank load replays it, and
         * launchIntent and launchExternalIntent set it before trying.
         */
        String lastUrl = "";

        @Override
		public final void onLoadResource(final WebView view, final String url) {
			super.onLoadResource(view, url);
		}

		@Override 
		public final void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies after every finished page so they persist.
			CookieSyncManager.getInstance().sync();
			// Clearing history when the blank page finishes keeps the back key from returning into
			// the error flow.
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		
		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the failed page for retry and
			// refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			refreshMenuItem();
		}

		// Blanks the page and offers a retry when the current page fails to load.
		private void handleLoadError(final WebView view, final String failingUrl) {
			// Errors for images, scripts and other subresources carry a different URL and are
			// ignored; only a failure of the current page blanks it.
			if (!(currentUrl != null && currentUrl.equals(failingUrl)))
				return;
			// The blank page hides the WebView's own error page; onPageStarted leaves currentUrl
			// on the failed URL.
			view.loadUrl("about:blank");

			// The dialog is skipped while paused or finishing, so it is only attached to a
			// foreground activity.
			if (resumed && !isFinishing()) {
				final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html149110.this);
				alert.setTitle("No Internet connection");
				alert.setMessage("Please check your connection and try again.");
				alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (currentUrl != null)
									view.loadUrl(currentUrl);
							}
						}
				);

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
				);

				alert.create().show();
			}
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode,
							final String description, final String failingUrl) {
			// Callback used by older WebViews, which report the failing URL as a string.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView view,
							final WebResourceRequest request,
							final WebResourceError error) {
			// The newer callback reports a request, so its URL is turned into a string for the
			// same comparison.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return shouldOverrideUri(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		    // An empty or null URL is consumed without loading anything, and lastUrl takes that
		    // value.
		    if(url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
		        return shouldOverrideUri(view, Uri.parse(url));
            }
		}

		/**
		 * The URI is recorded in lastUrl before the attempt. On any exception, a toast is shown
		 * only when errorId is non-zero, and false is returned. The callers in shouldOverrideUri
		 * ignore the result.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int errorId) {
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch(final Exception e) {
				if (errorId != 0)
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		/**
		 * Like launchIntent, but the intent comes from IntentUtils.createIntent with the scheme,
		 * and a failure always shows the generic no-app toast.
		 */
		private boolean launchExternalIntent(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		private boolean shouldOverrideUri(final WebView view, final Uri uri) {

			final String scheme = uri.getScheme();

			final String url = uri.toString();
            // Checks run in order and the first match wins, so these branches apply even when
            // openExternally is set.
            if(UriUtils.isAndromo(uri)) {
                if(!IntentUtils.open(Html149110.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }
			else if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL,
						IntentFactory.createIntent(UriUtils.toTelUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.createIntent(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.createIntent(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.createIntent(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.createIntent(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.createIntent(uri, 5383),
                        R.string.no_app_found_to_open_url);
				return true;
			}

			// URIs that UriUtils.isSupported accepts stay in the WebView. Others are converted by
			// IntentFactory.toCustomUri and opened outside, with lastUrl set to the converted URL.
			if (openExternally) {
                Uri browserUri = null;
                String browserUrl = null;
                try {
                    if (UriUtils.isSupported(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    browserUri = IntentFactory.toCustomUri(uri);
                    browserUrl = browserUri.toString();
                    IntentUtils.openExternal(view.getContext(), browserUrl);
                    lastUrl = browserUrl;
                    return true;
                } catch (final ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    // browserUrl can still be null here if toCustomUri threw, which leaves
                    // lastUrl null.
                    lastUrl = browserUrl;
                    return true;
                } catch(final Exception e) {
                    if (UriUtils.isSupported(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.describe(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (browserUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(browserUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = browserUrl;
                        return true;
                    } else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
                    }
                }
			}

			// This URL loads in the WebView without touching lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Replay the last request: external schemes are dispatched again, anything else is reloaded.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();

					// The list matches the schemes dispatched above, so a blank load after a
					// mailto link sends mailto again instead of loading it as a page.
					boolean isRequest = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme);
					isRequest = isRequest || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme);
					isRequest = isRequest || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					if (isRequest)
						shouldOverrideUri(view, lastUri);
					else
						view.loadUrl(lastUrl);
				} else
					view.loadUrl(lastUrl);
				// about:blank itself is never loaded through this path.
				return true;
			} else {
				// An ordinary URL is recorded and loaded by the WebView.
				lastUrl = url;
				return false;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Other request codes, or a result with no prompt waiting, go to the superclass.
		if (requestCode != 1 || pendingLocationCallback == null || pendingOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean allow = false;
		// An empty result array, as when the request is interrupted, counts as a denial; otherwise
		// every entry must be granted.
		if (grantResults.length > 0) {
			allow = true;
			for (final int value : grantResults) {
				if (value != PackageManager.PERMISSION_GRANTED) {
					allow = false;
					break;
				}
			}
		}

		pendingLocationCallback.invoke(pendingOrigin, allow, false);
		// Cleared so a later result cannot answer the same prompt twice.
		pendingLocationCallback = null;
		pendingOrigin = null;
	}

}
