/*
 * Tests for TileAdapter, covering tile taps, the custom-protocol fallback, drag-and-drop
 * reordering with its saved order, and the notifications of updateTiles. The first three run
 * StartActivity through AppTestBase against the test server and act on grid items fetched by
 * adapter position. The last builds an adapter directly and records the data-observer callbacks
 * that a list update fires.
 */
package de.galnora.a7nord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.galnora.a7nord.AppTestBase;
import de.galnora.a7nord.R;
import de.galnora.a7nord.TestConfigurationServer;
import de.galnora.a7nord.services.Tile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TileAdapterTest extends AppTestBase {

    /**
     * Both values come from the test server's properties and are also what the adapter receives as
     * its constructor arguments in the update test.
     */
    private static final String PROTOCOL = TestConfigurationServer.PROPERTIES.getProperty("custom.tile.protocol.baustellesh");
    private static final String MARKET_URL = TestConfigurationServer.PROPERTIES.getProperty("custom.tile.protocol.baustellensh.marketurl");

    @Test
    public void tappingAWebTileOpensTheBrowserWithItsUrlAndTitle() throws Exception {
        final StartActivity activity = startApp().get();
        shownTitles(activity, 3);
        // Position 1 holds T10 in the served order T30, T10, T20, so its browser intent carries
        // T10's URL and title.
        tile(activity, 1).performClick();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.ten.example/", intent.getStringExtra("targetUrl"));
        assertEquals("T10", intent.getStringExtra("title"));
    }

    @Test
    public void aCustomProtocolTileOpensItsAppOrElseTheMarketPage() throws Exception {
        final String url = PROTOCOL + ":map?road=A7";
        server.serve("{'tiles':{'1':{'type':'link','title':'T1','url':'" + url + "'}},'initial-start':{'1':1}}");
        final StartActivity activity = startApp().get();
        shownTitles(activity, 1);
        // From here Robolectric starts only intents that some registered activity resolves.
        // Because only the market URL is handled at first, the tap must fall back to the market
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handledBySomeApp(MARKET_URL);

        tile(activity, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(MARKET_URL, intent.getDataString());

        // Once the custom URL itself resolves, the same tap opens it directly.
        handledBySomeApp(url);
        tile(activity, 0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void draggingATileReordersTheGridAndTheDropSavesTheOrderForTheNextStart() throws Exception {
        final ActivityController<StartActivity> controller = startApp();
        final StartActivity activity = controller.get();
        shownTitles(activity, 3);
        final RecyclerView grid = activity.findViewById(R.id.tileGridView);
        final View from = tile(activity, 0);
        final View to = tile(activity, 2);
        // The drag starts at the centre of the first tile and is held past the long-press and tap
        // timeouts plus 50 ms to begin a drag. Ten moves, 20 ms apart, then reach the third tile's
        // horizontal centre at three quarters of its height. Step 5, for example, lies halfway.
        final float fromX = from.getX() + from.getWidth() / 2f;
        final float fromY = from.getY() + from.getHeight() / 2f;
        final long downTime = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        for (int step = 1; step <= 10; step++) {
            final float x = fromX + (to.getX() + to.getWidth() / 2f - fromX) * step / 10;
            final float y = fromY + (to.getY() + to.getHeight() * 3 / 4f - fromY) * step / 10;
            grid.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Moving T30 over the last tile gives T10, T20, T30 while the finger is still down.
        assertEquals(Arrays.asList("T10", "T20", "T30"), shownTitles(activity, 3));

        final File userConfiguration = new File(activity.getFilesDir(), "user-config.json");
        // The old file is deleted so the wait below passes only when the drop writes a new one.
        userConfiguration.delete();
        grid.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        waitUntil(userConfiguration::exists);
        // The saved order lists ids 10, 20, 30, and a restart must show that order instead of the
        // served start order.
        assertTrue(new String(Files.readAllBytes(userConfiguration.toPath()), StandardCharsets.UTF_8).contains("\"configuredTiles\":[\"10\",\"20\",\"30\"]"));

        restartApp(controller);
        assertEquals(Arrays.asList("T10", "T20", "T30"), shownTitles(startApp().get(), 3));
    }

    @Test
    public void updateTilesNotifiesChangedRemovedAndInsertedTiles() {
        final TileAdapter adapter = new TileAdapter(RuntimeEnvironment.getApplication(), PROTOCOL, MARKET_URL);
        final List<String> notifications = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                notifications.add("changed " + start);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifications.add("inserted " + start + "+" + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifications.add("removed " + start);
            }
        });
        // Filling an empty adapter reports one insertion of all six tiles.
        adapter.updateTiles(tiles("a", "b", "c", "d", "e", "f"));
        assertEquals(Arrays.asList("inserted 0+6"), notifications);

        notifications.clear();
        final List<Tile> next = tiles("a", "b", "d", "x", "e");
        next.get(1).setTitle("changed");
        adapter.updateTiles(next);
        // Trace from a b c d e f to a b d x e: b has a new title, so position 1 changed. Removing
        // c at 2 leaves a b d e f, and f is then removed at 4. Finally x is inserted at 3, ahead
        // of e.
        assertEquals(Arrays.asList("changed 1", "removed 2", "removed 4", "inserted 3+1"), notifications);
        assertEquals(next, adapter.getTileList());
        // The adapter keeps the very Tile instances it was given, not copies.
        assertSame(next.get(1), adapter.getTileList().get(1));
    }

    /**
     * Each tile's id and title are both set to the given string.
     */
    private static List<Tile> tiles(String... ids) {
        final List<Tile> tiles = new ArrayList<>();
        for (String id : ids) {
            final Tile tile = new Tile();
            tile.setId(id);
            tile.setTitle(id);
            tiles.add(tile);
        }
        return tiles;
    }

    /**
     * The position must already be laid out in the grid; otherwise the holder lookup returns null
     * and the itemView access throws.
     */
    private static View tile(StartActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.tileGridView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Registers a handler for a VIEW intent with the BROWSABLE category for the URL, so that this
     * intent resolves once activity checking is on.
     */
    private static void handledBySomeApp(String url) {
        final ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "some.app";
        handler.activityInfo.name = "some.app.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), handler);
    }
}
