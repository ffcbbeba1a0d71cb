/*
 * Robolectric tests of the configuration screen, each reached the way a user reaches it. The start
 * screen loads, a changed configuration is polled in, then the settings menu item opens the
 * screen. openConfigurationWithANewTile does this set-up and keeps the start controller in a
 * field. A test can then bring the start screen back and check what it shows after the
 * configuration screen was left. Rows are read and tapped through the ListView's children and its
 * shadow.
 */
package de.galnora.a7nord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.galnora.a7nord.AppTestBase;
import de.galnora.a7nord.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigurationActivityTest extends AppTestBase {

    /**
     * Set by openConfigurationWithANewTile. It is stopped but not destroyed while the
     * configuration screen runs, so it can be restarted.
     */
    private ActivityController<StartActivity> start;

    @Test
    public void listsTheVisibleTilesByTitleTogglingOnlyConfigurableOnesAndMarkingNewOnes() throws Exception {
        final ConfigurationActivity activity = openConfigurationWithANewTile().get();
        // The list leaves out tile 40 and puts the new tile 50 first, ahead of 10, 20 and 30.
        assertEquals(Arrays.asList("A50", "T10", "T20", "T30"), listedTitles(activity));
        // Shows H10 although the first configuration served 'H- 10', so the row carries the
        // headline of the latest configuration.
        assertEquals("H10", ((TextView) row(activity, 1).findViewById(R.id.headline)).getText().toString());

        // Index 2 of the compound drawables is the end drawable. It is present on the new tile's
        // row and absent on tile 20's row.
        assertNotNull(((TextView) row(activity, 0).findViewById(R.id.title)).getCompoundDrawables()[2]);
        assertNull(((TextView) row(activity, 2).findViewById(R.id.title)).getCompoundDrawables()[2]);
        // Tile 10 is fixed: it shows the fixed marker and hides its checkbox, while tile 20 has no
        // marker.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.fixed).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 2).findViewById(R.id.fixed).getVisibility());

        // Afterwards the new tile is checked, the fixed tile 10 stays checked and tile 20 is
        // unchecked.
        tap(activity, 0);
        tap(activity, 1);
        tap(activity, 2);
        assertTrue(((CheckBox) row(activity, 0).findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) row(activity, 1).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(activity, 2).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void leavingSavesTheChoiceClearsTheNewMarksAndTheStartScreenShowsTheChosenTiles() throws Exception {
        final ActivityController<ConfigurationActivity> configuration = openConfigurationWithANewTile();
        tap(configuration.get(), 0);
        tap(configuration.get(), 2);
        configuration.pause().stop().destroy();

        // The file is read only after pause, stop and destroy have run. configuredTiles keeps the
        // start order 30, 10, drops 20 and appends 50; newTiles is empty.
        final String saved = new String(Files.readAllBytes(new File(configuration.get().getFilesDir(), "user-config.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"configuredTiles\":[\"30\",\"10\",\"50\"]"));
        assertTrue(saved, saved.contains("\"newTiles\":[]"));
        // Restarting and resuming the stopped start screen makes it show the three chosen tiles in
        // the saved order.
        start.restart().resume();
        assertEquals(Arrays.asList("T30", "T10", "A50"), shownTitles(start.get(), 3));
    }

    @Test
    public void imprintAndFaqOpenTheBrowser() throws Exception {
        final ConfigurationActivity activity = openConfigurationWithANewTile().get();
        // The buttons are the second child of the list's parent, with imprint first and FAQ
        // second.
        final ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.list).getParent()).getChildAt(1);
        buttons.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.configuration_imprint_url), shadowOf(activity).getNextStartedActivity().getStringExtra("targetUrl"));
        buttons.getChildAt(1).performClick();
        final Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals(activity.getString(R.string.configuration_faq_url), faq.getStringExtra("targetUrl"));
    }

    /**
     * Starts the app, lets it load a configuration that adds tile 50, then opens the configuration
     * screen from the menu.
     */
    private ActivityController<ConfigurationActivity> openConfigurationWithANewTile() throws Exception {
        // This first configuration differs from CONFIGURATION only in tile 10's headline, so the
        // later check can tell which configuration the list shows.
        server.serve(CONFIGURATION.replace("'headline':'H10'", "'headline':'H- 10'"));
        start = startApp();
        shownTitles(start.get(), 3);
        // Puts tile 50 at the head of the tiles map; initial-start does not name it.
        server.serve(CONFIGURATION.replace("'tiles':{", "'tiles':{'50':{'type':'link','title':'A50'},"));
        // Five minutes of looper clock let the app poll the server again and notice tile 50, which
        // it announces with a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil(() -> ShadowToast.showedToast(start.get().getString(R.string.menu_new_tiles_available)));

        shadowOf(start.get()).clickMenuItem(R.id.action_settings);
        final Intent intent = shadowOf(start.get()).getNextStartedActivity();
        // The start screen is only paused and stopped, so the field can restart it later.
        start.pause().stop();
        final ActivityController<ConfigurationActivity> configuration = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return configuration;
    }

    /**
     * The position is a child index among the laid-out rows, not an adapter position.
     */
    private static View row(ConfigurationActivity activity, int position) {
        return ((ListView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    private static void tap(ConfigurationActivity activity, int position) {
        // Idling after the click runs any work the click posted before the test reads the
        // checkboxes.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> listedTitles(ConfigurationActivity activity) {
        final ListView list = activity.findViewById(R.id.list);
        final List<String> titles = new ArrayList<>();
        for (int position = 0; position < list.getChildCount(); position++) {
            titles.add(((TextView) row(activity, position).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
