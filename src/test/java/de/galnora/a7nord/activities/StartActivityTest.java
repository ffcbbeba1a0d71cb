/*
 * Robolectric tests that run StartActivity against the test configuration server held by
 * AppTestBase and check what the user sees: splash and blurred backdrop, the tile grid, the
 * loading and error screens, polling, shake reloads, the menu, background downloads, recreation
 * and the rating dialog. Each test starts the app through base-class helpers, changes what the
 * server serves or whether it runs, moves the main looper's clock forward, and polls with
 * waitUntil until the asynchronous result shows. shownTitles reads the titles the grid shows for a
 * given count. The three private helpers at the end read bitmaps back from ImageViews so that
 * colours can be compared pixel by pixel.
 */
package de.galnora.a7nord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.galnora.a7nord.AppTestBase;
import de.galnora.a7nord.R;
import de.galnora.a7nord.TestConfigurationServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

public class StartActivityTest extends AppTestBase {

    /**
     * Base address of the test server, used to build image and background URLs that the served
     * configuration points at.
     */
    private static final String SERVER = TestConfigurationServer.ADDRESS;

    @Test
    public void startShowsTheServedTilesInTheUsersOrder() throws Exception {
        // The served configuration lists tiles 10, 20 and 30, and the expected order is T30, T10,
        // T20, so the grid follows the configured start order and not the id order.
        final StartActivity activity = startApp().get();
        assertEquals(Arrays.asList("T30", "T10", "T20"), shownTitles(activity, 3));
    }

    @Test
    public void splashShowsTheStoredImageSharpThenItsBlurredCopyAndTheBars() throws Exception {
        // a stored background: black left half, white right half, at the window's size
        final Context context = RuntimeEnvironment.getApplication();
        // The image is built at the display's size so the column at width / 2 - 1 lands on the
        // black edge in both the sharp and the blurred image.
        final int width = context.getResources().getDisplayMetrics().widthPixels;
        final int height = context.getResources().getDisplayMetrics().heightPixels;
        final Bitmap stripes = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        stripes.eraseColor(Color.WHITE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                stripes.setPixel(x, y, Color.BLACK);
            }
        }
        // The bitmap is written under a .jpg name but as lossless PNG, so the black and white
        // halves keep exact colours when read back.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "background-images/stripes.jpg"))) {
            stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        final ImageView launchImage = activity.findViewById(R.id.launch_image);
        waitUntil(() -> hasImage(launchImage));
        // Column width / 2 - 1 is the last black column, so the sharp splash must still be pure
        // black there. During the splash the action bar is hidden and the grid is invisible.
        assertEquals(Color.BLACK, pixel(launchImage, width / 2 - 1, height / 2));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tileGridView).getVisibility());

        waitUntil(() -> launchImage.getVisibility() == View.GONE);
        // After the splash is gone, the backdrop's red channel on that same column must lie
        // strictly between 40 and 215, which is only possible if the black edge was mixed with its
        // white neighbours.
        final int edge = Color.red(pixel(activity.findViewById(R.id.backdrop_image), width / 2 - 1, height / 2));
        assertTrue("blurred edge " + edge, edge > 40 && edge < 215);
        assertTrue(new File(context.getFilesDir(), "blurredImage/" + ("file://" + new File(context.getFilesDir(), "background-images/stripes.jpg").getAbsolutePath()).hashCode() + ".png").exists());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tileGridView).getVisibility());
        // The fullscreen system-UI flag must be cleared once the tiles are visible.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void blurredCopyIsReadBackFromTheCache() throws Exception {
        final File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blurredImage");
        cache.mkdirs();
        final Bitmap red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The cache entry is keyed the same way as above, here for the bundled standard
        // background's asset URL. Since the file is plain red, a red backdrop pixel proves the
        // activity read the cache instead of blurring the asset itself.
        try (FileOutputStream out = new FileOutputStream(new File(cache, "file:///android_asset/standard_background.jpg".hashCode() + ".png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final StartActivity activity = startApp().get();
        assertEquals(Color.RED, pixel(activity.findViewById(R.id.backdrop_image), 0, 0));
    }

    @Test
    public void pollsTheServerEveryIntervalAndStoresTheLoadedConfiguration() throws Exception {
        final StartActivity activity = startApp().get();
        shownTitles(activity, 3);
        // The request count is read only after the first load has been shown, so the wait below
        // passes only on a request made after the five-minute idle.
        final int requests = server.configurationRequests.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil(() -> server.configurationRequests.get() > requests);
        final String stored = new String(Files.readAllBytes(new File(activity.getFilesDir(), "server-config.json").toPath()), StandardCharsets.UTF_8);
        // The stored file must equal the shared configuration with its single quotes turned into
        // the double quotes of real JSON.
        assertEquals(CONFIGURATION.replace('\'', '"'), stored);
    }

    @Test
    public void startedAgainWithoutTheServerShowsTheStoredConfiguration() throws Exception {
        final ActivityController<StartActivity> first = startApp();
        shownTitles(first.get(), 3);
        // With the server stopped, the restarted app can only get its tiles from the configuration
        // stored by the first run.
        server.stop();
        restartApp(first);
        assertEquals(Arrays.asList("T30", "T10", "T20"), shownTitles(startApp().get(), 3));
    }

    @Test
    public void withNothingStoredTheLoadingScreenShowsTheServersErrorUntilRetryLoads() throws Exception {
        // With a 500 status and no stored configuration, the loading screen shows the
        // server-problem text. A stopped server turns the retry result into the no-network text.
        server.failWith(500);
        final StartActivity activity = startApp().get();
        final TextView error = activity.findViewById(R.id.initialLoadingErrorText);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.menu_configuration_error_server_problem), error.getText().toString());

        server.stop();
        activity.findViewById(R.id.initialLoadingRetryButton).performClick();
        waitUntil(() -> activity.getString(R.string.menu_configuration_error_no_network).equals(error.getText().toString()));
        startServer();
        activity.findViewById(R.id.initialLoadingRetryButton).performClick();
        // A retry against a running server loads the tiles and takes the loading layout off
        // screen.
        assertEquals(Arrays.asList("T30", "T10", "T20"), shownTitles(activity, 3));
        assertFalse(activity.findViewById(R.id.initialLoadingLayout).isShown());
    }

    @Test
    public void gridShowsTheVisibleLinkTilesWithTheirColoursTextsAndImages() throws Exception {
        // Tile 1 carries colours and two images. Tile 2's visibility window lies entirely in 2000.
        // Tile 3 is of type teaser. Tile 4 has one image. Only T1 and T4 are expected in the grid.
        server.serve("{'tiles':{"
                + "'1':{'type':'link','label':'L1','headline':'H1','title':'T1','background':'#FF0000','foreground':'00FF00',"
                + "'images':['" + SERVER + "/tiles/webcam-1.png','" + SERVER + "/tiles/webcam-2.png']},"
                + "'2':{'type':'link','title':'T2','visible':{'from':'2000-01-01T00:00:00+0100','to':'2001-01-01T00:00:00+0100'}},"
                + "'3':{'type':'teaser','title':'T3'},"
                + "'4':{'type':'link','title':'T4','images':['" + SERVER + "/tiles/traffic.png']}},"
                + "'initial-start':{'1':1,'2':2,'3':3,'4':4}}");
        final ActivityController<StartActivity> controller = startApp();
        final StartActivity activity = controller.get();
        assertEquals(Arrays.asList("T1", "T4"), shownTitles(activity, 2));

        final RecyclerView grid = activity.findViewById(R.id.tileGridView);
        final View first = grid.findViewHolderForAdapterPosition(0).itemView;
        // The background "#FF0000" gives red, and the foreground "00FF00", written without a
        // leading hash, still gives green label text.
        assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) first.getBackground()).getColor());
        final TextView label = first.findViewById(R.id.label);
        assertEquals("L1", label.getText().toString());
        assertEquals(Color.GREEN, label.getCurrentTextColor());
        assertEquals("H1", ((TextView) first.findViewById(R.id.headline)).getText().toString());

        final ImageView firstImage = first.findViewById(R.id.image);
        final ImageView secondImage = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image);
        waitUntil(() -> hasImage(firstImage) && hasImage(secondImage));
        // The expected colours are the top-left pixels of the first image of each tile as served
        // by the test server.
        assertEquals(Color.parseColor("#1B5E20"), pixel(firstImage, 0, 0));
        assertEquals(Color.parseColor("#0D47A1"), pixel(secondImage, 0, 0));
        // Advancing the clock by one image-loop interval must switch the first tile to its second
        // image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TileAdapter.TileViewHolder.IMAGE_LOOP_IN_MS));
        waitUntil(() -> pixel(firstImage, 0, 0) == Color.parseColor("#01579B"));

        // After destroy, the looper either has nothing queued, or its next task lies further away
        // than one loop interval, so the tiles' image cycle stopped with the activity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        final Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        assertTrue(next.isZero() || next.toMillis() > SystemClock.uptimeMillis() + TileAdapter.TileViewHolder.IMAGE_LOOP_IN_MS);
    }

    @Test
    public void aShakeReloadsBehindTheLoadingScreenWhoseCancelGoesBackToTheTiles() throws Exception {
        final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        final StartActivity activity = startApp().pause().resume().get();
        shownTitles(activity, 3);
        // A one-second server delay keeps the reload running long enough for the loading screen
        // and its cancel button to be seen.
        server.delayMillis = 1000;
        ShadowToast.reset();

        // Twelve readings of 20 on the x axis, 50 ms apart, followed by a quiet 150 ms and a
        // resting reading of 9.8 on z, make up the shake.
        for (int event = 0; event < 12; event++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{20, 0, 0}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());

        final View loadingScreen = activity.findViewById(R.id.initialLoadingLayout);
        waitUntil(loadingScreen::isShown);
        assertTrue(activity.findViewById(R.id.loadingCancelButton).isShown());
        activity.findViewById(R.id.loadingCancelButton).performClick();
        // Cancel must hide the loading screen at once and leave the three tiles in place. The
        // reload still completes afterwards, which the updated toast proves.
        assertFalse(loadingScreen.isShown());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.tileGridView)).getChildCount());
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.menu_configuration_updated)));
    }

    @Test
    public void aConfigurationWithNewConfigurableTilesShowsTheNewTilesToast() throws Exception {
        final StartActivity activity = startApp().get();
        shownTitles(activity, 3);
        // The new-tiles toast must not appear for the initial load, only for a later configuration
        // that adds tile 50.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.menu_new_tiles_available)));
        server.serve(CONFIGURATION.replace("'tiles':{", "'tiles':{'50':{'type':'link','title':'T50'},"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.menu_new_tiles_available)));
    }

    @Test
    public void scrollingTheGridDownHidesTheActionBarAndScrollingUpShowsIt() throws Exception {
        final StringBuilder tiles = new StringBuilder();
        final StringBuilder order = new StringBuilder();
        // Builds twenty tiles and a matching start order. For id 2 the loop appends
        // ",'2':{'type':'link','title':'T2'}" and ",'2':2", and only id 1 gets no leading comma.
        for (int id = 1; id <= 20; id++) {
            tiles.append(id == 1 ? "" : ",").append("'").append(id).append("':{'type':'link','title':'T").append(id).append("'}");
            order.append(id == 1 ? "" : ",").append("'").append(id).append("':").append(id);
        }
        server.serve("{'tiles':{" + tiles + "},'initial-start':{" + order + "}}");
        final StartActivity activity = startApp().get();
        final RecyclerView grid = activity.findViewById(R.id.tileGridView);
        waitUntil(() -> grid.getChildCount() > 0);

        // Scrolling down 600 pixels hides the action bar. A following 100 pixels up is enough to
        // show it again.
        grid.smoothScrollBy(0, 600);
        waitUntil(() -> !activity.getSupportActionBar().isShowing());
        grid.smoothScrollBy(0, -100);
        waitUntil(() -> activity.getSupportActionBar().isShowing());
    }

    @Test
    public void menuDoesNothingBeforeTheFirstConfigurationThenOpensSearchAndSettings() throws Exception {
        // With no server and nothing stored, the error text shows, and search and settings must
        // not start any activity.
        server.stop();
        final StartActivity activity = startApp().get();
        waitUntil(() -> activity.findViewById(R.id.initialLoadingErrorText).getVisibility() == View.VISIBLE);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertNull(shadowOf(activity).getNextStartedActivity());

        startServer();
        activity.findViewById(R.id.initialLoadingRetryButton).performClick();
        shownTitles(activity, 3);
        // Once tiles are loaded, search opens BrowserActivity with the search URL resource as
        // targetUrl, and settings opens ConfigurationActivity.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        final Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(activity.getString(R.string.menu_search_url), search.getStringExtra("targetUrl"));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(ConfigurationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoadReplacesUnlistedBackgroundImagesAndTheNextStartPicksANewOne() throws Exception {
        final File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "background-images");
        // A stale image not listed by the configuration is placed first. The load must leave
        // exactly two files and delete the stale one.
        Files.copy(new File("src/main/assets/standard_background.jpg").toPath(), new File(images, "stale.jpg").toPath());
        final String elbe = SERVER + "/backgrounds/elbe.jpg";
        final String harbour = SERVER + "/backgrounds/harbour.jpg";
        server.serve(CONFIGURATION.replace("'backgrounds':[]", "'backgrounds':['" + elbe + "','" + harbour + "']"));
        final ActivityController<StartActivity> first = startApp();
        waitUntil(() -> images.list().length == 2 && !new File(images, "stale.jpg").exists());
        for (String url : Arrays.asList(elbe, harbour)) {
            // Each downloaded background is named by the MD5 of its URL's UTF-8 bytes, as 32
            // lowercase hex digits padded with zeros, plus ".jpg". Its bytes must equal the stub
            // file under stubs/server at the URL's path.
            final String name = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))));
            assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server" + url.substring(SERVER.length())).toPath()),
                    Files.readAllBytes(new File(images, name + ".jpg").toPath())));
        }

        first.pause().stop().destroy();
        // The next start must use one of the two downloads as backdrop. The pixel is only compared
        // within the close tolerance because it comes from a blurred copy.
        final int backdrop = pixel(startApp().get().findViewById(R.id.backdrop_image), 10, 10);
        assertTrue(close(backdrop, Color.parseColor("#0D47A1")) || close(backdrop, Color.parseColor("#4E342E")));
    }

    @Test
    public void aRecreatedStartScreenKeepsItsBackgroundSkipsTheSplashAndShowsTheTilesAtOnce() throws Exception {
        final ActivityController<StartActivity> controller = startApp();
        shownTitles(controller.get(), 3);
        final Bundle before = new Bundle();
        // The saved backgroundImagePath before and after recreation must match, so a recreated
        // screen keeps the image it had.
        controller.saveInstanceState(before);

        controller.recreate();
        final StartActivity recreated = controller.get();
        // Right after recreation the splash layout is already gone, and within 500 ms the tiles
        // show in the user's order.
        assertEquals(View.GONE, recreated.findViewById(R.id.appSplashLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("T30", "T10", "T20"), shownTitles(recreated, 3));
        final Bundle after = new Bundle();
        controller.saveInstanceState(after);
        assertEquals(before.getString("backgroundImagePath"), after.getString("backgroundImagePath"));
    }

    @Test
    public void theFifthFreshStartTwoDaysAfterTheFirstAsksForARatingUntilTheUserSaysNever() throws Exception {
        final ActivityController<StartActivity> fifth = ratingDialogOnTheFifthStart();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_later), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_never), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Choosing never must stop the dialog for good: the next start adds no dialog, so the
        // shown list stays at the one from the fifth start.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fifth.pause().stop().destroy();

        startApp();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateNowOpensTheRatingPage() throws Exception {
        final StartActivity activity = ratingDialogOnTheFifthStart().get();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent rating = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        // The positive button starts a VIEW intent for the rating page.
        assertEquals("http://www.rating-page.example/4364648/", rating.getDataString());
    }

    /**
     * Four starts, each destroyed at once, with two days idled after the first. No dialog may
     * appear before the fifth start, which must show the rating dialog with its title. The
     * controller of that fifth start is returned.
     */
    private static ActivityController<StartActivity> ratingDialogOnTheFifthStart() throws Exception {
        for (int start = 1; start <= 4; start++) {
            startApp().pause().stop().destroy();
            if (start == 1) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
            }
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        final ActivityController<StartActivity> fifth = startApp();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return fifth;
    }

    /**
     * True only when the ImageView holds a BitmapDrawable with a bitmap, so a placeholder or an
     * empty view counts as not loaded.
     */
    private static boolean hasImage(View imageView) {
        return ((ImageView) imageView).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap() != null;
    }

    /**
     * Assumes the view holds a BitmapDrawable; any other drawable throws a ClassCastException.
     */
    private static int pixel(View imageView, int x, int y) {
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap().getPixel(x, y);
    }

    /**
     * Colours count as close when each of red, green and blue differs by less than 8. For example,
     * a blue channel of 0x14 against an expected 0x0D differs by 7 and passes.
     */
    private static boolean close(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 8 && Math.abs(Color.green(color) - Color.green(expected)) < 8
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 8;
    }
}
