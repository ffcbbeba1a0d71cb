/*
 * Shows a page in an embedded WebView whose action bar hides on downward scrolling and comes back
 * on a firm upward swipe. The URL and title come from the launching intent's "targetUrl" and
 * "title" extras. The WebViewClient sends HLS playlists to VideoActivity and mail and PDF links to
 * outside apps. It also drives a progress spinner in the reload menu item and pads page content by
 * the action bar height unless fullscreen mode is on. Geolocation prompts from pages go through
 * the runtime location permission flow, with the pending callback and origin stored in fields
 * until the result arrives.
 */
package de.galnora.a7nord.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import de.galnora.a7nord.R;
import de.galnora.a7nord.widget.WebView;

public class BrowserActivity extends AppCompatActivity {
    /**
     * Tags the location permission request so onRequestPermissionsResult can pick out its answer.
     */
    public static final int LOCATION_REQUEST_CODE = 472050;

    private WebView webView;
    private MenuItem refreshItem;
    /**
     * Pixel height of the action bar; stays 0 if the theme does not resolve actionBarSize, which
     * means no padding and hiding from any scroll position.
     */
    private int actionBarHeight = 0;
    /**
     * Remembers a spinner request made before onCreateOptionsMenu created refreshItem; it is
     * consumed there.
     */
    private volatile boolean showSpinner = false;
    /**
     * Once set by onPageStarted it is never cleared for this activity, so every later page also
     * keeps the bar hidden and unpadded.
     */
    private volatile boolean fullscreenMode = false;
    /**
     * Hold the most recent geolocation prompt between the permission request and its result; a
     * newer prompt replaces them.
     */
    private GeolocationPermissions.Callback permissionCallback;
    private String permissionOrigin;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_browser);

        final String targetUrl = getIntent().getStringExtra("targetUrl");
        final String title = getIntent().getStringExtra("title");

        // set action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setHideOnContentScrollEnabled(true);
        getSupportActionBar().setShowHideAnimationEnabled(true);
        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar height to pixels, e.g. 56dp at density 3.0 gives 168px.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // enable webview debugging in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }

        // init webview
        webView = findViewById(R.id.browser);
        webView.setScrollListener(new WebView.OnScrollListener() {

            @Override
            public void onScrolled(WebView view, int deltaX, int deltaY, int scrollX, int scrollY) {
                // With actionBarHeight 168, scrolling down to scrollY 200 hides the bar; an upward
                // step of 5px leaves it, while one of 11px or more (deltaY -11) shows it again.
                if (fullscreenMode) return;
                if (scrollY >= actionBarHeight && deltaY > 0) {
                    // scrolls down below actionBarHeight
                    getSupportActionBar().hide();
                } else if (deltaY < -10) {
                    // scrolls with a certain power upwards from anywhere
                    getSupportActionBar().show();
                }
            }
        });
        // Replaces the default agent with one built from the app's package, the device and the
        // screen density.
        webView.getSettings().setUserAgentString(getUserAgentString());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The setting exists only from Lollipop on, hence the version check; compatibility mode
        // lets some insecure subresources load on secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                checkForLocationPermission(origin, callback);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Matched on the raw URL string in this order, so a query or fragment after .m3u8
                // or .pdf makes endsWith miss and the WebView loads the URL itself; returning true
                // keeps the WebView from loading it.
                if (url.endsWith(".m3u8")) {
                    startActivity(new Intent(BrowserActivity.this, VideoActivity.class).putExtra("url", url));
                    return true;
                }
                if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivityIfInstalled(i);
                    return true;
                }
                if (url.endsWith(".pdf")) {
                    startActivityIfInstalled(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Falling through to the default lets the WebView load the URL in place.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                // Pages from one specific host switch on fullscreen mode before loading; contains
                // also matches that text anywhere in the URL, such as in a query.
                if (url.contains("geoportal-hamburg.de")) {
                    enableFullscreenMode();
                }
                showLoadingSpinner();
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                // The padding is injected by JavaScript after each load because the action bar
                // overlays the content; "void 0" keeps the javascript: URL from replacing the page
                // with its result.
                hideLoadingSpinner();
                if (!fullscreenMode) {
                    // offset content from the top
                    view.loadUrl("javascript:document.body.style.paddingTop=\"" + actionBarHeight + "px\"; void 0");
                } else {
                    getSupportActionBar().hide();
                }
            }
        });
        webView.loadUrl(targetUrl);

    }

    /**
     * Swallows ActivityNotFoundException so a mailto or PDF link with no handling app does not
     * crash the activity.
     */
    private void startActivityIfInstalled(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // without an app for the link the tap does nothing
        }
    }

    /**
     * Stores the callback first because requestLocationPermission and onRequestPermissionsResult
     * answer it later through the fields; invoke's third argument false means the WebView does not
     * retain the decision.
     */
    private void checkForLocationPermission(String origin, GeolocationPermissions.Callback callback) {

        this.permissionCallback = callback;
        permissionOrigin = origin;

        if (isLocationPermissionGranted()) {
            permissionCallback.invoke(permissionOrigin, true, false);
        } else {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {


        // Runtime permissions exist from Marshmallow on; on older versions they are granted at
        // install, so the prompt is allowed straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            requestPermissions(permissions, LOCATION_REQUEST_CODE);
        } else {
            if (permissionCallback != null) {
                permissionCallback.invoke(permissionOrigin, true, false);
            }

        }
    }

    private boolean isLocationPermissionGranted() {
        // Both fine and coarse location must be granted; either alone counts as not granted and
        // leads to a new request.
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_REQUEST_CODE) {
            // An interrupted request has no results and grants nothing.
            boolean permissionGranted = grantResults.length > 0;
            // Any single denial, e.g. fine denied and coarse granted, makes the answer to the page
            // false.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                }
            }
            if (permissionCallback != null) {
                permissionCallback.invoke(permissionOrigin, permissionGranted, false);
            }
        }
    }

    /**
     * Yields "package/versionName (model; Android release; Scale/density)" plus a fixed suffix,
     * e.g. density 2.625 gives Scale/2.625; falls back to unknown/0.0 if the app's own package
     * cannot be looked up.
     */
    private String getUserAgentString() {

        String packageVersion = "unknown/0.0";
        try {
            // Extract package version
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageVersion = packageInfo.packageName + "/" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Extract model and OS SDK version
        String model = Build.MODEL;
        String sdkVersion = Build.VERSION.RELEASE;
        String scale = Float.toString(getResources().getDisplayMetrics().density);

        // Construct user agent
        return packageVersion + " (" + model + "; Android " + sdkVersion + "; Scale/" + scale + ") HHDE_APP";
    }

    /**
     * Before the menu exists only the flag is set and onCreateOptionsMenu shows the spinner later;
     * hideLoadingSpinner mirrors this, so a page that finishes before the menu exists leaves no
     * spinner.
     */
    private void showLoadingSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.browser_progress_layout);
        } else {
            showSpinner = true;
        }
    }

    private void hideLoadingSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        } else {
            showSpinner = false;
        }
    }

    private void enableFullscreenMode() {
        this.fullscreenMode = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        refreshItem = menu.findItem(R.id.action_reload);
        // Replays a spinner requested while refreshItem was null, then clears the flag since
        // refreshItem handles later calls directly.
        if (showSpinner) {
            showLoadingSpinner();
            showSpinner = false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reload:
                doReload();
                return true;
            case R.id.action_share:
                doShare();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void doReload() {
        webView.reload();
    }

    /**
     * Sends the page title as subject and the current URL as text through the system chooser.
     */
    private void doShare() {
        startActivity(
                Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, webView.getTitle())
                                .putExtra(Intent.EXTRA_TEXT, webView.getUrl()),
                        getString(R.string.browser_share_article)
                )
        );
    }
}
