/*
 * Hosts one WebView that shows either a page from the app's assets or a configured web address,
 * with a toolbar refresh item, back-key history navigation and an ad slot. onCreate configures the
 * WebView, installs PageClient and ChromeClient, and picks the first page to load. PageClient
 * hands links with non-web schemes to other apps through intents and remembers the last handled
 * URL. It also writes retryUrl and loading on the activity, which the refresh menu and the
 * connection-error dialog read. ChromeClient answers geolocation prompts, parking the WebView
 * callback until the rationale dialog or onRequestPermissionsResult resolves it under request code
 * 1. Pause and resume are forwarded to the WebView, and cookie syncing is started and stopped with
 * them.
 */
package com.mivorio.dev842139.app1022214;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Facebook69499 extends MivorioActivity  {

    /**
     * Requested together under request code 1; a page gets location only when both are held.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Set when the options menu is inflated and null before that, so every user checks it first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * Last non-blank URL whose load started. Refresh reloads it, and the error handlers compare
     * failing URLs against it so only the page being loaded raises the dialog.
     */
    private String retryUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is built only while it is
     * true.
     */
    private boolean resumed;

    int themeResId = -1;
    private int lastErrorCode = -1;
    /**
     * When true, sms links skip openExternalUri and every other non-web scheme not listed earlier
     * goes through the fallback-URI branch of handleUrlOverride.
     */
    private boolean intentRouting = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can show
     * the refresh item expanded at once.
     */
    private boolean loading = false;

    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a location prompt waiting for the user's answer; cleared after
     * onRequestPermissionsResult delivers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed call is ignored, and nothing happens while webView is null, as after
     * onRenderProcessGone.
     */
    private void invokeWebViewMethod(String method) {
        if (this.webView == null) {
            return;
        }
        try {
            WebView.class.getMethod(method).invoke(this.webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook69499_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks an unresolved theme, so the value is resolved only once per instance.
        if (this.themeResId == -1) {
            this.themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Facebook69499_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        // Both clients are installed before any URL is loaded, so even the first navigation passes
        // through PageClient.
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own databases folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From API 21, mixed content runs in compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to an app that can view the URL with its mimetype; if none exists,
        // IntentLauncher opens the URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Facebook69499.this.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(Facebook69499.this.webView.getContext(), url);
                }
            }
        });
        // Page choice in order: the navigation extra, then saved WebView state, then the default
        // address string. For example, an extra of "/index.html" loads that path under this
        // activity's asset folder.
        String pageUri = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageUri = intent.getStringExtra("com.mivorio.dev842139.app1022214.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, hence the null check before the
        // empty check.
        if (pageUri != null && !pageUri.equals("")) {
            this.webView.loadUrl("file:///android_asset/Facebook69499" + pageUri);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Facebook69499_webview_content));
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so page callbacks can expand or collapse the item later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // After a failed load the WebView shows about:blank, and reload would only reload
                // that page; retryUrl still holds the failed address because onPageStarted skips
                // about:blank.
                if (this.retryUrl != null) {
                    this.webView.loadUrl(this.retryUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync here mirrors onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Only request code 1 with a pending prompt is handled here; any other result goes to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted requires a non-empty result array where every entry is PERMISSION_GRANTED. For
        // example, [GRANTED, DENIED] stops at index 1 with false, and an empty array from a
        // cancelled request gives false.
        boolean granted = grantResults.length > 0;
        int length = grantResults.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            } else {
                i++;
            }
        }
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        // Clearing the pair keeps a later result from answering the same prompt twice.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // The saved history is what onCreate restores when no navigation extra is given.
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides which URLs the WebView loads itself and which go to other apps, and reports load
     * progress and errors back to the activity.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL handled or let through; when about:blank comes up, handleUrlOverride uses it to
         * repeat the previous target.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        /**
         * Records the URI as lastUrl before launching. On any launch failure it shows errorMsgId
         * as a toast unless the id is 0, and returns false.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMsgId) {
            this.lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startActivityForUri, but IntentLauncher builds the intent from the scheme and the
         * failure toast is fixed.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                startActivity(IntentLauncher.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentLauncher.openAppLink(Facebook69499.this, uri)) {
                    Toast.makeText(Facebook69499.this.getApplicationContext(), Facebook69499.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // lastUrl is updated even when opening fails, so a following about:blank repeats
                // this link.
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepare(UrlUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Facebook69499.this.intentRouting && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Facebook69499.this.intentRouting) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UrlUtils.isWebUrl(uri)) {
                        this.lastUrl = uriString;
                        return false;
                    }
                    fallbackUri = IntentFactory.toFallbackUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Facebook69499.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(Facebook69499.this.getApplicationContext(), Facebook69499.this.getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        Toast.makeText(Facebook69499.this.getApplicationContext(), Facebook69499.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fallbackUrl;
                        return true;
                    } else {
                        Toast.makeText(Facebook69499.this.getApplicationContext(), Facebook69499.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = uriString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    // A blank page follows a handled link: handle the previous target again or reload it
                    boolean redispatchLastUri = false;
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            redispatchLastUri = true;
                        }
                    }
                    // For example, lastUrl "tel:123" sends that number to the dialer again, while
                    // an http lastUrl is loaded back into the WebView.
                    if (redispatchLastUri) {
                        handleUrlOverride(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and left for the WebView to load.
                this.lastUrl = uriString;
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state, collapses the refresh item and flushes cookies to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            Facebook69499.this.loading = false;
            if (Facebook69499.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Facebook69499.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on the blank page leaves canGoBack false, so the back key then
                // leaves the activity.
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so retryUrl keeps the page that failed rather than the blank
            // page put in its place.
            if (!url.equals("about:blank")) {
                Facebook69499.this.retryUrl = url;
            }
            Facebook69499.this.loading = true;
            Facebook69499.this.updateRefreshIcon();
        }

        public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Only a failure of the page being loaded counts; failing subresources with other URLs
            // are ignored.
            if (Facebook69499.this.retryUrl != null && Facebook69499.this.retryUrl.equals(failingUrl)) {
                // Replaces the WebView's error page with a blank one.
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing.
                if (Facebook69499.this.resumed && !Facebook69499.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69499.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Facebook69499.this.retryUrl != null) {
                                view.loadUrl(Facebook69499.this.retryUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Request-based overload with the same handling as the one above, taking the failing URL
         * from the request.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            if (Facebook69499.this.retryUrl != null && Facebook69499.this.retryUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Facebook69499.this.resumed && !Facebook69499.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69499.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Facebook69499.this.retryUrl != null) {
                                view.loadUrl(Facebook69499.this.retryUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Destroys the WebView and nulls the field; returning true reports the crash as handled to
         * the WebView framework. Other methods check webView for null afterwards, and nothing here
         * creates a new one.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Facebook69499.this.webView != null) {
                Facebook69499.this.webView.destroy();
                Facebook69499.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads send the URL through handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }

    /**
     * Supplies storage quota answers and location prompts for pages in the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Prompts are denied when geolocation is off, allowed at once when both permissions are
         * held, and otherwise parked until the user answers.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!Facebook69499.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69499.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69499.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Facebook69499.this.pendingGeoCallback = callback;
                Facebook69499.this.pendingGeoOrigin = origin;
                // The rationale dialog appears only when the system reports that an explanation
                // should be shown for either permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook69499.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Facebook69499.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Only the positive button goes on to the system permission request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Facebook69499.this.pendingGeoCallback.invoke(Facebook69499.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Facebook69499.this, Facebook69499.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap denies the prompt, the
                    // same as the cancel button.
                    new android.support.v7.app.AlertDialog.Builder(Facebook69499.this).setMessage(Facebook69499.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Facebook69499.this.pendingGeoCallback.invoke(Facebook69499.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    // The answer arrives in onRequestPermissionsResult under request code 1.
                    ActivityCompat.requestPermissions(Facebook69499.this, Facebook69499.locationPermissions, 1);
                }
            }
        }
    }
}
