/*
 * Runs every test once for each of three HTML screen activities. The parameter is both the
 * activity's simple name, resolved by reflection in the test's package, and its asset folder.
 * start builds a controller for that screen with an optional navigation page. web finds the
 * screen's WebView, and next takes the next activity the screen started. Tests call the
 * WebViewClient, DownloadListener, options menu and back key directly. They then check loaded
 * URLs, started intents, toasts and dialogs, after setup() has created, started and resumed the
 * screen.
 */
package com.zenrira.song.yalila.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The three HTML screens share their rules: each test runs on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row becomes the single constructor argument for one run of the whole class.
        return Arrays.asList(new Object[][] {{"Html149109"}, {"Html149110"}, {"Html149111"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();

    public HtmlScreensTest(String name) {
        this.name = name;
    }

    private String asset(String page) {
        return "file:///android_asset/" + name + "/" + page;
    }

    private ActivityController<? extends AndromoActivity> start(String page) throws Exception {
        // Class.forName fails for a name that has no class, and asSubclass throws for a class that
        // is not an AndromoActivity.
        Class<? extends AndromoActivity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(AndromoActivity.class);
        Intent intent = new Intent(app, type);
        if (page != null) {
            intent.putExtra(IntentUtils.NAVIGATION_PAGE, page);
        }
        // The controller is returned before setup, so a test can choose between setup() and
        // setup(Bundle).
        return Robolectric.buildActivity(type, intent);
    }

    private static WebView web(AndromoActivity a) {
        return a.findViewById(R.id.webView1);
    }

    private static Intent next(AndromoActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call yields a later start,
        // and null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void opensDefaultGivenAndRestoredPage() throws Exception {
        ActivityController<? extends AndromoActivity> c = start(null).setup();
        assertEquals(c.get().getActivityTitle(), c.get().getTitle().toString());
        // With no page extra, the screen loads index.html from its own asset folder.
        assertEquals(asset("index.html"), shadowOf(web(c.get())).getLastLoadedUrl());
        assertEquals(asset("page2.html"), shadowOf(web(start("/page2.html").setup().get())).getLastLoadedUrl());
        // This path climbs out to the Html149109 folder. Two screens load it as given, but
        // Html149111 is expected to fall back to its own index page.
        String up = "/../Html149109/page2.html";
        assertEquals(name.equals("Html149111") ? asset("index.html") : asset(up.substring(1)),
                shadowOf(web(start(up).setup().get())).getLastLoadedUrl());

        // Putting page2 in history before saving makes it the current page, so a new screen set up
        // from the saved bundle reloads page2 instead of index.
        shadowOf(web(c.get())).pushEntryToHistory(asset("page2.html"));
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        assertEquals(asset("page2.html"), shadowOf(web(start(null).setup(saved).get())).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheirAppsOrToastWithoutOne() throws Exception {
        AndromoActivity a = start(null).setup().get();
        WebView v = web(a);
        WebViewClient client = shadowOf(v).getWebViewClient();
        // Each row holds a link, the intent action expected, the intent data expected, and the
        // toast string shown when no app can take the link; the tel row also expects "//" and
        // spaces to be removed.
        Object[][] links = {
            {"tel://+1 555-0100", Intent.ACTION_DIAL, "tel:+15550100", R.string.dialer_not_available},
            {"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100", R.string.no_app_found_to_open_url},
            {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100", R.string.no_app_found_to_open_url},
            {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", R.string.no_email_clients_configured},
            {"geo:1.5,2.5", Intent.ACTION_VIEW, "geo:1.5,2.5", R.string.no_app_found_to_open_map_location},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", R.string.no_app_found_to_open_url},
        };
        for (Object[] link : links) {
            // true means the screen handles the link itself and the WebView does not load it.
            assertTrue(client.shouldOverrideUrlLoading(v, (String) link[0]));
            Intent sent = next(a);
            assertEquals(link[1], sent.getAction());
            assertEquals(link[2], sent.getDataString());
        }
        // An andromo link names a screen class by its host and passes the path on as the page
        // extra; an unknown host only gives a toast.
        assertTrue(client.shouldOverrideUrlLoading(v, "andromo://Html149110/page2.html"));
        Intent screen = next(a);
        assertEquals(Html149110.class.getName(), screen.getComponent().getClassName());
        assertEquals("/page2.html", screen.getStringExtra(IntentUtils.NAVIGATION_PAGE));
        assertTrue(client.shouldOverrideUrlLoading(v, "andromo://Nowhere/page2.html"));
        assertEquals("Could not open andromo://Nowhere/page2.html", ShadowToast.getTextOfLatestToast());
        // Web and asset URLs stay in the WebView, which the null from next confirms.
        assertFalse(client.shouldOverrideUrlLoading(v, "https://example.com/news"));
        assertFalse(client.shouldOverrideUrlLoading(v, asset("page2.html")));
        assertNull(next(a));

        // With checkActivities on, starting an intent that no activity resolves throws, so every
        // link below takes the toast path.
        shadowOf(app).checkActivities(true);
        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(v, (String) link[0]));
            assertEquals(app.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedPageShowsOfflineDialogRefreshAndReplay() throws Exception {
        ActivityController<? extends AndromoActivity> c = start(null).setup();
        AndromoActivity a = c.get();
        WebView v = web(a);
        ShadowWebView sv = shadowOf(v);
        WebViewClient client = sv.getWebViewClient();
        String page = asset("page2.html");
        client.onPageStarted(v, page, null);
        // An error for a sub-resource such as style.css shows no dialog; only an error for the
        // page that started does.
        client.onReceivedError(v, -2, "offline", asset("style.css"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(v, -2, "offline", page);
        assertEquals("about:blank", sv.getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the reloaded URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, sv.getLastLoadedUrl());

        client.onPageStarted(v, "about:blank", null);
        v.loadUrl("about:blank");
        Menu menu = shadowOf(a).getOptionsMenu();
        // While about:blank is showing, refresh reloads the last real page rather than the blank
        // one.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertEquals(page, sv.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(v, "tel:5550100");
        next(a);
        // Loading about:blank replays the last link the screen handled: a tel link starts the
        // dialer again, and an https URL is loaded into the WebView.
        assertTrue(client.shouldOverrideUrlLoading(v, "about:blank"));
        assertEquals("tel:5550100", next(a).getDataString());
        client.shouldOverrideUrlLoading(v, "https://example.com/news");
        assertTrue(client.shouldOverrideUrlLoading(v, "about:blank"));
        assertEquals("https://example.com/news", sv.getLastLoadedUrl());

        // While the screen is paused, a new page failure opens no new dialog, so the latest dialog
        // is still the earlier one.
        c.pause();
        client.onPageStarted(v, page, null);
        client.onReceivedError(v, -2, "offline", page);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backWalksHistoryAndDownloadsAreHandedOff() throws Exception {
        AndromoActivity a = start(null).setup().get();
        WebView v = web(a);
        shadowOf(v).pushEntryToHistory(asset("index.html"));
        shadowOf(v).pushEntryToHistory(asset("page2.html"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed by stepping the history back to index.html.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(asset("index.html"), v.getOriginalUrl());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second press, made from the first entry, adds no further goBack call.
        assertEquals(1, shadowOf(v).getGoBackInvocations());

        String file = "https://example.com/song.mp3";
        DownloadListener downloads = shadowOf(v).getDownloadListener();
        // A download hands off as a VIEW intent that carries the MIME type.
        downloads.onDownloadStart(file, "", "", "audio/mpeg", 10);
        Intent sent = next(a);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("audio/mpeg", sent.getType());

        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        // This filter lists a scheme but no MIME type, so it only matches https VIEW intents that
        // have no type, which is why the expected hand-off below carries the bare URL.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        downloads.onDownloadStart(file, "", "", "audio/mpeg", 10);
        sent = next(a);
        assertEquals(file, sent.getDataString());
        assertNull(sent.getType());
    }

    @Test
    public void menuOpensTheOtherScreensAndAbout() throws Exception {
        AndromoActivity a = start(null).setup().get();
        Menu menu = shadowOf(a).getOptionsMenu();
        assertEquals("Refresh", menu.getItem(0).getTitle().toString());
        // Refresh comes first, so the remaining items number exactly getActivityClasses().length,
        // and the last of them opens the about screen.
        assertEquals(a.getActivityClasses().length + 1, menu.size());
        String last = null;
        for (int i = 1; i < menu.size(); i++) {
            assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            ActivityInfo info = app.getPackageManager().getActivityInfo(next(a).getComponent(), 0);
            last = info.name;
            // No menu item may open the screen that is already showing.
            assertFalse(last.endsWith(name));
            assertEquals(i == menu.size() - 1 ? "About" : info.loadLabel(app.getPackageManager()).toString(),
                    menu.getItem(i).getTitle().toString());
        }
        assertEquals(AndromoAboutActivity.class.getName(), last);
    }
}
