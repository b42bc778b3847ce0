/*
 * Tests the web page activity under Robolectric. Each test builds the activity, takes the
 * WebViewClient, chrome client or download listener from its shadowed WebView, and feeds it URLs
 * or events as a page would. Outcomes are read from the shadow's last loaded URL, the next started
 * activity, the latest toast or dialog and the options menu. shadowOf(app).checkActivities
 * switches whether starting an intent that no activity matches fails, which is how the fallback
 * branches are reached.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Custompage572982Test {
    /**
     * Extra key naming a page inside the activity's asset folder.
     */
    private static final String PAGE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.NAVIGATION_PAGE";
    private Custompage572982 activity;
    private ShadowWebView web;

    private WebViewClient open(Intent intent, Bundle state) {
        ActivityController<Custompage572982> controller = Robolectric.buildActivity(Custompage572982.class, intent);
        // setup runs the whole lifecycle from create to resume; with a bundle it also restores the
        // saved state.
        activity = (state == null ? controller.setup() : controller.setup(state)).get();
        web = shadowOf(activity.webView);
        return web.getWebViewClient();
    }

    private boolean follow(WebViewClient client, String url) {
        return client.shouldOverrideUrlLoading(activity.webView, url);
    }

    private static Intent started() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void loadsTheConfiguredPageTheGivenPageOrTheSavedState() {
        open(null, null);
        // With no intent, the page in the configured string resource is loaded.
        assertEquals(activity.getString(R.string.Custompage572982_webview_content), web.getLastLoadedUrl());
        open(new Intent().putExtra(PAGE, "/about.html"), null);
        assertEquals("file:///android_asset/Custompage572982/about.html", web.getLastLoadedUrl());
        web.pushEntryToHistory("http://e.org/seen");
        Bundle state = new Bundle();
        // The saved state carries the web history, and a restored activity reopens its current
        // entry instead of the configured page.
        activity.onSaveInstanceState(state);
        open(null, state);
        assertEquals("http://e.org/seen", web.getLastLoadedUrl());
    }

    @Test
    public void linksStartTheMatchingAppElseToastItsString() {
        WebViewClient client = open(null, null);
        Object[][] links = {
                {"tel://555", Intent.ACTION_DIAL, "tel:555", R.string.dialer_not_available},
                {"mailto://a@e.org", Intent.ACTION_VIEW, "mailto:a@e.org", R.string.no_email_clients_configured},
                {"geo://1,2", Intent.ACTION_VIEW, "geo:1,2", R.string.no_app_found_to_open_map_location},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:v1", Intent.ACTION_VIEW, "vnd.youtube:v1", R.string.no_app_found_to_open_url}};
        for (Object[] link : links) {
            // With the check off, the start succeeds and the intent can be inspected; with it on,
            // no app matches and the toast appears instead. Both return true, so the WebView never
            // loads these links itself.
            shadowOf(Host.app()).checkActivities(false);
            assertTrue(follow(client, (String) link[0]));
            Intent intent = started();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[2], intent.getDataString());
            shadowOf(Host.app()).checkActivities(true);
            assertTrue(follow(client, (String) link[0]));
            assertEquals(activity.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinksOpenTheirScreenOtherSchemesTheBrowserAndWebLinksStay() {
        WebViewClient client = open(null, null);
        assertTrue(follow(client, "andromo://Audio265127"));
        assertEquals(Audio265127.class.getName(), started().getComponent().getClassName());
        assertTrue(follow(client, "andromo://Nowhere"));
        assertEquals("Failed to open Nowhere", ShadowToast.getTextOfLatestToast());
        // Any other scheme that is not web goes out as a browsable VIEW intent.
        assertTrue(follow(client, "foo:bar"));
        Intent browser = started();
        assertEquals("foo:bar", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(follow(client, "intent://x#Intent;scheme=foo;S.browser_fallback_url=https%3A%2F%2Fe.org%2F;end"));
        assertEquals("https://e.org/", started().getDataString());
        // http and https return false, so the WebView loads them itself and nothing is started.
        assertFalse(follow(client, "http://e.org/"));
        assertFalse(follow(client, "https://e.org/"));
        assertNull(started());
    }

    @Test
    public void aDownloadGoesToAViewerElseToTheBrowser() {
        open(null, null);
        String url = "http://e.org/a.pdf";
        // The download is first offered to an app that views its MIME type.
        web.getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 9);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertEquals("application/pdf", view.getType());
        ComponentName browser = new ComponentName("org.e.browser", "org.e.browser.Browse");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        // With the check on, a browser registered for http takes the download when no viewer for
        // application/pdf exists.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(Host.app()).checkActivities(true);
        web.getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 9);
        Intent browse = started();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, browse.getDataString());
    }

    @Test
    public void geolocationIsDeniedAtOnceAndAStrayPermissionResultChangesNothing() {
        open(null, null);
        List<String> answers = new ArrayList<>();
        // The prompt is answered at once, with allow and retain both false.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://e.org",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertEquals("[https://e.org false false]", answers.toString());
        // A stray permission result must not answer the prompt a second time.
        activity.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        assertEquals(1, answers.size());
    }

    @Test
    public void aFailedPageShowsBlankAndRetryReloadsIt() {
        WebViewClient client = open(null, null);
        String url = "http://e.org/down";
        client.onPageStarted(activity.webView, url, null);
        // A load error replaces the page with about:blank and shows a No Internet dialog; its
        // positive button reloads the failed URL once the main looper runs.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, web.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsBackStepsBackAndTheSpinnerShowsWhileLoading() {
        WebViewClient client = open(null, null);
        WebView view = activity.webView;
        // The refresh item's action view serves as the spinner: expanded while a page loads,
        // collapsed when it finishes.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        client.onPageStarted(view, "http://e.org/b", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(view, "http://e.org/b");
        assertFalse(refresh.isActionViewExpanded());
        view.loadUrl("http://e.org/other");
        // After refresh the last loaded URL is the finished page b, not the other URL requested
        // since.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals("http://e.org/b", web.getLastLoadedUrl());
        web.pushEntryToHistory("http://e.org/a");
        web.pushEntryToHistory("http://e.org/b");
        // With history present, Back steps to the previous entry and the key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://e.org/a", view.getUrl());
        // Once the renderer is gone, Back leaves the screen.
        client.onRenderProcessGone(view, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void upOpensThePlaylistScreenOnTopAndFinishes() {
        open(null, null);
        // Up starts the playlist screen with CLEAR_TOP set and finishes this activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = started();
        assertEquals(Audio265127.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAdSlotIsHiddenOnCreateAndOnTheDelayedLoad() {
        // Only create runs here, so the slot is checked before the later lifecycle steps.
        ActivityController<Custompage572982> controller = Robolectric.buildActivity(Custompage572982.class).create();
        View slot = controller.get().findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, slot.getVisibility());
        slot.setVisibility(View.VISIBLE);
        // The slot made visible again is hidden once more by work posted to the main looper during
        // the remaining lifecycle.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, slot.getVisibility());
    }

    @Test
    public void longNamesAreCutAndAnIntentWithoutFallbackGoesToItsData() throws Exception {
        String name = "abcdefghijklmnopqrstuvwxyz0123456789ABCDE";
        // Names longer than 40 characters keep their first 39 plus an ellipsis: the 41-character
        // name here is cut, while its 40-character tail comes back unchanged.
        assertEquals(name.substring(0, 39) + "\u2026", UriChecks.displayText(name));
        assertEquals(name.substring(1), UriChecks.displayText(name.substring(1)));
        assertEquals("http://e.org/p", UriConverter.toBrowserUri(Uri.parse("intent://e.org/p#Intent;scheme=http;end")).toString());
    }
}
