/*
 * Robolectric tests of the browser screen and of the video screen it hands streams to, built on
 * the configuration server and helpers of AppTestBase. Most tests open BrowserActivity directly
 * through open with a title and a target URL; the first reaches it through a tap on a start-screen
 * tile. The tests call the web view's WebViewClient and WebChromeClient callbacks by hand. They
 * check the results through shadows: loaded URLs, started intents, permission requests and action
 * bar visibility.
 */
package de.galnora.a7nord.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import de.galnora.a7nord.AppTestBase;
import de.galnora.a7nord.R;
import de.galnora.a7nord.widget.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BrowserActivityTest extends AppTestBase {

    /**
     * The URL of tile 10 in the served configuration.
     */
    private static final String TARGET = "http://www.ten.example/";

    @Test
    public void loadsTheTileWithTheAppsUserAgentShowsItsProgressPadsThePageAndHidesTheBarOnScrolling() throws Exception {
        final StartActivity start = startApp().get();
        // Waits until three tiles show. The initial order is 30, 10, 20, so position 1 is tile 10,
        // whose title is T10.
        shownTitles(start, 3);
        ((android.support.v7.widget.RecyclerView) start.findViewById(R.id.tileGridView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click only records the intent in the shadow; building an activity from that intent
        // is what opens the browser.
        final BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        final WebView webView = activity.findViewById(R.id.browser);

        assertEquals(TARGET, shadowOf(webView).getLastLoadedUrl());
        assertEquals("de.galnora.a7nord/1.0 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; Scale/"
                + activity.getResources().getDisplayMetrics().density + ") HHDE_APP", webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("T10", activity.getSupportActionBar().getTitle());

        final MenuItem reload = shadowOf(activity).getOptionsMenu().findItem(R.id.action_reload);
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // The reload item carries an action view while a page loads and loses it when the page
        // finishes.
        client.onPageStarted(webView, TARGET, null);
        assertNotNull(reload.getActionView());
        client.onPageFinished(webView, TARGET);
        assertNull(reload.getActionView());
        final int barHeight = activity.getSupportActionBar().getHeight();
        // After loading, the page is padded at the top by the action bar's height through a
        // javascript: URL.
        assertEquals("javascript:document.body.style.paddingTop=\"" + barHeight + "px\"; void 0", shadowOf(webView).getLastLoadedUrl());

        // Scrolling 20 px past the bar's height hides the bar at once. Scrolling back to the bar's
        // height shows it again, which the test waits for rather than checking at once.
        webView.scrollTo(0, barHeight + 20);
        assertFalse(activity.getSupportActionBar().isShowing());
        webView.scrollTo(0, barHeight);
        waitUntil(() -> activity.getSupportActionBar().isShowing());
    }

    @Test
    public void reloadReloadsAndShareOffersTitleAndUrl() {
        final BrowserActivity activity = open(TARGET);
        final WebView webView = activity.findViewById(R.id.browser);
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        // One click of reload gives exactly one reload of the web view.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share goes through a chooser that wraps a plain-text ACTION_SEND, with the page title as
        // subject and the URL as text.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(webView.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(TARGET, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksToStreamsMailAndPdfLeaveThePageAndTheGeoportalIsFullScreen() {
        final BrowserActivity activity = open(TARGET);
        final WebView webView = activity.findViewById(R.id.browser);
        final WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true keeps the URL from the web view. Each such link starts an activity
        // instead, which getNextStartedActivity takes off the shadow's queue.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.tv.example/live.m3u8"));
        final Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://www.tv.example/live.m3u8", video.getStringExtra("url"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@ten.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.ten.example/plan.pdf"));
        assertEquals("http://www.ten.example/plan.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities(true) the shadow refuses intents that no installed activity
        // handles. The pdf link must still be kept from the web view, while an ordinary html page
        // is left to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.ten.example/plan.pdf"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.ten.example/page.html"));
        // Neither of the last two calls leaves a started activity behind.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The geoportal map page is shown full screen. After it loads the bar is hidden, and
        // neither scrolling down and back to the top nor a second of looper time brings it back.
        client.onPageStarted(webView, "https://geoportal-hamburg.de/map", null);
        client.onPageFinished(webView, "https://geoportal-hamburg.de/map");
        assertFalse(activity.getSupportActionBar().isShowing());
        webView.scrollTo(0, 500);
        webView.scrollTo(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void aPageAskingForTheLocationGetsGrantedPermissionsAtOnceOrTheUsersAnswer() {
        final BrowserActivity activity = open(TARGET);
        final WebView webView = activity.findViewById(R.id.browser);
        final List<Object> answers = new ArrayList<>();
        final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        // Without granted permissions, the prompt requests both location permissions and answers
        // the page only once the result arrives.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.map.example", callback);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertTrue(answers.isEmpty());
        // Fine granted but coarse denied still refuses the page with allow false and retain false,
        // so one denial is enough.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("http://www.map.example false false", answers.get(0));

        // Once both permissions are granted, a new prompt is answered at once with allow true,
        // still without retaining.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.map.example", callback);
        assertEquals("http://www.map.example true false", answers.get(1));
    }

    @Test
    public void theVideoScreenPlaysTheStreamWithMediaControls() {
        final BrowserActivity browser = open(TARGET);
        final WebView webView = browser.findViewById(R.id.browser);
        // Only the intent this records is used; the returned value is not checked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.tv.example/live.m3u8");
        final VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();

        final VideoView videoView = activity.findViewById(R.id.video);
        // START is the state the shadow records after start(), so the screen began playback by
        // itself.
        assertEquals("http://www.tv.example/live.m3u8", shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        // The media controller is read by reflection from the VideoView's mMediaController field.
        assertNotNull(ReflectionHelpers.getField(videoView, "mMediaController"));
    }

    /**
     * Opens the browser screen as a tile of the start screen does.
     */
    private static BrowserActivity open(String url) {
        // Only the title and targetUrl extras are set; the title T has nothing to do with the
        // served configuration.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("title", "T").putExtra("targetUrl", url);
        final BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Runs the work posted to the main thread, so the screen is set up before the test looks
        // at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
