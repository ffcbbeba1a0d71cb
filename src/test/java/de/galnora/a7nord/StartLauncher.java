/*
 * Drives one start of the app on the host as a JUnit test that asserts nothing. It waits for the
 * start screen to settle, then lets the main looper run two more seconds of its clock. It then
 * prints the loading state and one line per tile with its texts and URL, and renders the decor
 * view into a PNG file.
 */
package de.galnora.a7nord;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.galnora.a7nord.activities.StartActivity;
import de.galnora.a7nord.activities.TileAdapter;
import de.galnora.a7nord.services.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start, run by the README's start command, not by the tests: Robolectric
 * creates the manifest's application and starts StartActivity; the launcher lets the splash and
 * the first load from the configuration server finish, prints what the start screen shows and
 * writes a screenshot of its window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        final View launchImage = activity.findViewById(R.id.launch_image);
        final View loadingScreen = activity.findViewById(R.id.initialLoadingLayout);
        // Settled means the splash is gone and the loading screen is not showing its progress bar.
        // A loading screen that shows only its error text also counts, so a failed first load
        // still ends the wait and gets printed.
        AppTestBase.waitUntil(() -> launchImage.getVisibility() == View.GONE && !(loadingScreen.getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.initialLoadingProgressBar).getVisibility() == View.VISIBLE));
        // Each step moves the looper clock on by 50 ms and sleeps 25 ms of real time so background
        // threads can deliver; 40 steps make 2 s of clock.
        for (int step = 0; step < 40; step++) {   // let the tile images arrive
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }

        System.out.println("loading screen: " + (loadingScreen.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", error: '" + ((TextView) activity.findViewById(R.id.initialLoadingErrorText)).getText() + "'");
        final RecyclerView grid = activity.findViewById(R.id.tileGridView);
        final TileAdapter adapter = (TileAdapter) grid.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final Tile tile = adapter.getTileList().get(position);
            // Only laid-out positions have a holder, and the others print as not laid out. The URL
            // still comes from the adapter's tile list, so every tile gets a line.
            final RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
            System.out.println("tile " + (position + 1) + ": " + (holder == null ? "(not laid out)" : text(holder.itemView, R.id.label)
                    + " | " + text(holder.itemView, R.id.headline) + " | " + text(holder.itemView, R.id.title)) + " -> " + tile.getUrl());
        }

        final View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing the view into a canvas over
        // it renders the whole window. The quality 100 has no effect on lossless PNG.
        final Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, so the target directory must already
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }
}
