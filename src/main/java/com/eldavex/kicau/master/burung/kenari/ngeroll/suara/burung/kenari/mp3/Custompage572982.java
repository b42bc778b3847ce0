/*
 * Shows one web page in a WebView under a toolbar with a refresh item and a content ad slot.
 * onCreate configures the WebView, attaches a chrome client for geolocation prompts and storage
 * quota and a view client for link routing and load errors, then loads an asset page named by the
 * intent, restored state or a URL from resources. The clients and the activity share currentUrl,
 * pageLoading, isResumed and the pending geolocation callback and origin. A geolocation prompt
 * that needs a runtime permission is finished later in onRequestPermissionsResult, linked by
 * request code 1.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage572982 extends AndromoActivity {
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * The last non-blank URL whose load started. Refresh and the error dialog's Retry reload it,
     * and handleLoadError only reacts to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. handleLoadError reads it so the error dialog is only
     * shown while the activity is in the foreground.
     */
    private boolean isResumed;
    /**
     * One checker shared by all instances. isParentReachable passes it this activity and the key
     * "material".
     */
    private static AndromoActivity.ParentActivityChecker reachabilityChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * -1 marks the settings as not loaded yet, so onCreate loads them only once per instance.
     */
    int configValue = -1;
    private int pendingRequestCode = -1;
    /**
     * While true, handleUrl skips its sms/smsto branch and routes every unknown scheme through its
     * internal-handler branch.
     */
    private boolean useInternalHandler = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still start the refresh spinner.
     */
    private boolean pageLoading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    // pending geo-location permission (if any)
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Paired with pendingGeoCallback. Both are set while a permission request or rationale dialog
     * is outstanding, and onRequestPermissionsResult clears them after answering.
     */
    private String pendingGeoOrigin = null;
    /**
     * Requested together with request code 1, which is the only code onRequestPermissionsResult
     * treats as a geolocation answer.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage572982_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The inflated layout must contain webView1 and contentAdLayout, because onCreate looks
        // both up.
        this.setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    // WebChromeClient used to supply methods that cannot be overridden in the WebViewClient subclass
    private final class AppWebChromeClient extends WebChromeClient {
        // update the quota when it exceeds
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // double the estimated size
            updater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers at once when geolocation is off or both location permissions are held. Otherwise
         * it stores the callback and origin, then either shows a rationale dialog or requests the
         * permissions directly. The answer then arrives in onRequestPermissionsResult. The third
         * invoke argument, false, tells the WebView not to remember the decision, so the page is
         * asked again next time.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // check for permissions
            if (ContextCompat.checkSelfPermission(Custompage572982.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Custompage572982.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // permission already granted, enable geo-location right away
                callback.invoke(origin, true, false);
            } else {
                // store callback and url (will be used by the callback from requestPermissions)
                pendingGeoCallback = callback;
                // Stored before any dialog or request, because the dialog's negative and cancel
                // paths and onRequestPermissionsResult all read these fields instead of the local
                // parameters.
                pendingGeoOrigin = origin;
                // not yet permitted, do we need to show rationale?
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage572982.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage572982.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The rationale is shown if either of the two permissions reports that one is
                    // needed.
                    String rationaleMsg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK starts the system request with code 1. Cancel denies the origin
                            // right away. Other button values do nothing.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage572982.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // show a dialog explaining why we need this permission
                    new AlertDialog.Builder(Custompage572982.this)
                            .setMessage(rationaleMsg)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog with back or an outside tap denies the
                                    // request, just like the Cancel button.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            })
                            .create().show();
                } else {
                    // request the permissions
                    ActivityCompat.requestPermissions(Custompage572982.this, LOCATION_PERMISSIONS, 1);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the settings only while the field still holds its -1 marker.
        if (configValue == -1) {
            configValue = SettingsLoader.load(this);
        }

        setToolbarTitle(R.string.Custompage572982_activity_title);

        // Creates the sync manager that onPageFinished, onPause and onResume later reach through
        // getInstance.
        CookieSyncManager.createInstance(this);

        // The view must exist here, although onRenderProcessGone may later null this field.
        webView = findViewById(R.id.webView1);
        // add the chrome client
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // a web view client that handles unknown schemes (if feasible)
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // database (needs to know the path so it can save)
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are set only on API 21 and up, where these
        // calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptThirdPartyCookies(webView, true);
        }

        // plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // set-up download handler
        webView.setDownloadListener(new DownloadListener() {
            // Downloads are not saved here. The URL and MIME type go to an ACTION_VIEW intent, and
            // if no activity accepts it the URL is opened in a browser.
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // handle file download request
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    // browse instead
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // getStringExtra can return null, which is why the check below tests for null as well as
        // empty.
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.NAVIGATION_PAGE");
        }
        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/" + "Custompage572982" + navPage;
            webView.loadUrl(url);
        } else {
            // Restoring the saved state brings back the WebView's history. It happens only when no
            // asset page was requested.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // On a fresh start the default page URL comes from a string resource.
                webView.loadUrl(getString(R.string.Custompage572982_webview_content));
            }
        }

        // load content ad (if available)
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdUnitIds.AdType.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's state is saved only while the WebView exists. It is nulled after the
        // renderer is lost.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or a result that arrives when no geolocation prompt is pending,
        // goes to the base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allowed = false;
        // Access is allowed only if there is at least one result and every result is granted.
        // [GRANTED, DENIED] gives false, and an empty array, as from an interrupted request, also
        // gives false.
        if (grantResults.length > 0) {
            allowed = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }
        // do the callback
        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
        // clear the pending fields
        pendingGeoCallback = null;
        // Clearing both fields makes a later stray result with code 1 fall through to the base
        // class.
        pendingGeoOrigin = null;
    }

    /**
     * Routes link clicks through handleUrl, turns main-page load errors into a blank page plus a
     * dialog, and drives the refresh spinner and cookie sync.
     */
    private final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL that handleUrl or its launch helpers dealt with, starting as "". The
         * about:blank branch of handleUrl uses it to recover the page.
         */
        String lastUrl = "";

        /**
         * Returning true tells the system the app has handled the lost renderer, so the process
         * keeps running. The destroyed view's field is nulled, and the lifecycle, menu and key
         * handlers check it for null.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // the webview has gone from device memory and so should be removed from the app's UI
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Only a failure of currentUrl, the main page, is acted on, so failed subresources are
         * ignored. The page is swapped for about:blank. onPageStarted keeps currentUrl on the
         * failed URL so Retry can reload it, and onPageFinished clears history so Back does not
         * return to the failed page.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // show blank
                view.loadUrl("about:blank");
                // show a message
                if (isResumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage572982.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Reloads the page that failed, which is still held in currentUrl.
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

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank comes from the error handling, so it never replaces the real page URL.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshSpin();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            stopRefreshSpin();
            // sync the cookies
            CookieSyncManager.getInstance().sync();
            // Clears history once the error blank page has loaded, so the failed load is not left
            // in Back history.
            if (url.equals("about:blank")) {
                // No history when reloading in case of error
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            // do nothing
        }

        /**
         * The older error callback. It passes its failing URL to the same handler as the newer
         * overload.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // handle the error
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer callback also fires for subresources. handleLoadError filters those out by
            // comparing the URL with currentUrl.
            String failingUrl = request.getUrl().toString();
            // handle the error
            handleLoadError(view, failingUrl);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is consumed without loading anything. It returns true and
            // records the URL as lastUrl.
            if (urlString != null && !urlString.equals("")) {
                return handleUrl(view, Uri.parse(urlString));
            } else {
                // handled
                lastUrl = urlString;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // The request-based overload routes through the same handleUrl as the string overload.
            return handleUrl(view, uri);
        }

        // utility method to launch an intent for the uri, showing a toast if no app handles it
        private boolean launchIntentOrToast(String action, Uri uri, int errorResId) {
            // lastUrl is recorded before the launch, so it changes even when no app handles the
            // intent.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Passing 0 as errorResId suppresses the toast. The method returns true only if
                // startActivity did not throw, though handleUrl ignores this result.
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        // utility method to launch the intent for a scheme, showing a toast if no app handles it
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                // The intent is built by IntentHelper for the given scheme. Any failure while
                // building or starting it shows the same no-app toast.
                Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL has been consumed and false to let the WebView load it. App
         * links are checked first, then tel, sms/smsto, mailto, geo, market and vnd.youtube, each
         * sent to an external app, and finally the remaining URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (!UriChecks.isAppLink(uri)) {
                // The dial intent uses the phone URI that UriChecks extracts. Like every scheme
                // branch, it returns true even if the launch failed and a toast was shown.
                if ("tel".equals(scheme)) {
                    // phone number to dial
                    launchIntentOrToast(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.phoneUri(uri), 5432), R.string.dialer_not_available);
                    // handled
                    return true;
                } else if (!useInternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    // sms message to send
                    launchIntentForScheme(UriConverter.convert(uri, 5432), scheme);
                    // handled
                    return true;
                } else if ("mailto".equals(scheme)) {
                    // email message to send
                    launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                    // handled
                    return true;
                } else if ("geo".equals(scheme)) {
                    // map location to open
                    launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                    // handled
                    return true;
                } else if ("market".equals(scheme)) {
                    // google market
                    launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                    // handled
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    // youtube app
                    launchIntentOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                    // handled
                    return true;
                } else {
                    // URLs that UriChecks says load in the WebView stay here. Every other URL is
                    // converted to a browser URI and opened in an external browser, and a missing
                    // browser shows a toast.
                    if (useInternalHandler) {
                        Uri browserUri = null;
                        String browserUrl = null;
                        try {
                            if (UriChecks.loadsInWebView(uri)) {
                                // let the web view load it
                                lastUrl = urlString;
                                return false;
                            }
                            browserUri = UriConverter.toBrowserUri(uri);
                            browserUrl = browserUri.toString();
                            try {
                                // use external browser to load unknown url (if possible)
                                IntentHelper.openInBrowser(view.getContext(), browserUrl);
                            } catch (ActivityNotFoundException e) {
                                // no browser app could open the url, show error message instead
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            // handled
                            lastUrl = browserUrl;
                            return true;
                        } catch (Exception e) {
                            // ignore and continue below
                        }
                        // Reached only when a step in the try block threw. The name in the error
                        // toast comes from the original URI if it loads in the WebView, else from
                        // the converted browser URI if conversion succeeded, else from the
                        // original. Every path returns true.
                        if (UriChecks.loadsInWebView(uri)) {
                            // show error message
                            String target = UriChecks.displayName(uri);
                            target = UriChecks.displayText(target);
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, target), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        } else if (browserUri != null) {
                            // show error message
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(browserUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = browserUrl;
                        } else {
                            // show error message
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayName(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        }
                        return true;
                    } else if ("file:///android_asset/webkit/".equals(urlString)) {
                        // do not handle
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(urlString)) {
                        // Reached only when useInternalHandler is false. A blank page that follows
                        // an externally handled link is answered by handling that link again, and
                        // otherwise lastUrl is reloaded. For example, lastUrl "mailto:x" has
                        // scheme mailto and is handled again.
                        boolean hasSchemeOverriden = false;
                        Uri lastUri = Uri.parse(lastUrl);
                        if (lastUri != null) {
                            scheme = lastUri.getScheme();
                            if ("andromo".equals(scheme)
                                    || "tel".equals(scheme)
                                    || "mailto".equals(scheme)
                                    || "geo".equals(scheme)
                                    || "market".equals(scheme)
                                    || "vnd.youtube".equals(scheme)
                                    || "sms".equals(scheme)
                                    || "smsto".equals(scheme)) {
                                // the last url used one of the handled schemes
                                hasSchemeOverriden = true;
                            }
                        }
                        if (hasSchemeOverriden) {
                            // re-handle the url instead
                            handleUrl(view, lastUri);
                        } else {
                            // reload the last url
                            view.loadUrl(lastUrl);
                        }
                        // The blank page itself is never loaded in either case.
                        return true;
                    } else {
                        // remember the url
                        lastUrl = urlString;
                        // do not handle, let the webview do the loading
                        return false;
                    }
                }
            } else {
                // links handled by the app itself
                if (!IntentHelper.openAppLink(Custompage572982.this, uri)) {
                    // show an error message
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.displayName(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // App links are always consumed, whether or not openAppLink succeeded.
                lastUrl = uri.toString();
                return true;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists this does
     * nothing, and onCreateOptionsMenu catches up using pageLoading.
     */
    protected final void startRefreshSpin() {
        if (refreshMenuItem == null) {
            // Refresh menu item not set yet, nothing to do yet
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem == null) {
            // Refresh menu item not set yet, nothing to do
        } else {
            // Collapsing the action view ends the spinner that startRefreshSpin began.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. It falls back to the default handling when
        // there is no history or the view has been destroyed.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // save the refresh item
        refreshMenuItem = menu.findItem(R.id.refresh);

        // The page may have started loading before the menu was created, so the spinner is started
        // here instead.
        if (pageLoading) {
            startRefreshSpin();
        }

        // show the menu
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Refresh loads currentUrl instead of calling reload(), so after an error it fetches the
        // failed page again rather than reloading about:blank. The item is consumed even when the
        // WebView is gone.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing until onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        // set the status as not resumed (used to help detect page errors when window is not resumed)
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView and cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        // set the status as visible (used to help detect page errors when window is not visible)
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load content ad (if available)
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdUnitIds.AdType.CONTENT);
    }

    // invokes a no-argument WebView method by name
    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name. A missing method or a failure
        // while calling it is silently ignored, and nothing happens once the view has been
        // destroyed.
        if (webView != null) {
            try {
                // invoke the method if this WebView provides it
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore exceptions because it wasn't defined
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }
}
