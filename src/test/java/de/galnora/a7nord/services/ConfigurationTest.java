/*
 * Tests Configuration, which joins a server configuration (tiles plus an initial-start order) with
 * a user configuration (ordered configured ids plus a set of new ids). It covers first start,
 * stored user data, the update constructor, date windows and a round trip. The JSON is written
 * with single quotes.
 */
package de.galnora.a7nord.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Every single quote becomes a double quote, so test JSON cannot contain a literal apostrophe.
     * Package access lets TileDeserializerTest reuse this method.
     */
    static JsonServerConfiguration server(String json) {
        return new GsonBuilder().registerTypeAdapter(Tile.class, new TileDeserializer()).create()
                .fromJson(json.replace('\'', '"'), JsonServerConfiguration.class);
    }

    private static JsonUserConfiguration user(List<String> configuredTiles, String... newTiles) {
        final JsonUserConfiguration user = new JsonUserConfiguration();
        user.configuredTiles = configuredTiles;
        user.newTiles = new java.util.HashSet<>(Arrays.asList(newTiles));
        return user;
    }

    private static List<String> ids(List<Tile> tiles) {
        final List<String> ids = new ArrayList<>();
        for (Tile tile : tiles) {
            ids.add(tile.getId());
        }
        return ids;
    }

    private static final String TILES = "'1':{'type':'link'},'2':{'type':'LINK'},'3':{'type':'link'},'4':{'type':'teaser'},'5':{'type':'link','fixed':true}";

    @Test
    public void buildsTheUserOrderFromTheInitialStartOrFromTheUserConfiguration() {
        // Tiles 1, 2, 3 and 5 are links and 5 is fixed. Read as position to tile id, the entries
        // sort numerically to 2→3 and then 10→1; as text, 10 would sort first. The 'x' entry is no
        // number and tile 4 does not appear, so fixed tile 5 is appended after 3 and 1.
        final String json = "{'tiles':{" + TILES + "},'initial-start':{'10':1,'2':3,'x':2,'3':4}}";
        final Configuration initial = new Configuration(server(json));
        assertEquals(Arrays.asList("3", "1", "5"), ids(initial.getVisibleUserTiles()));
        assertEquals(4, initial.getAllVisibleTiles().size());

        // User data replaces the initial start. Its order 2, 1 is used even for the upper-case
        // LINK tile, and fixed tile 5 still follows.
        final Configuration configured = new Configuration(server(json), user(new ArrayList<>(Arrays.asList("2", "1")), "3"));
        assertEquals(Arrays.asList("2", "1", "5"), ids(configured.getVisibleUserTiles()));
        assertEquals(Collections.singletonList("3"), configured.getNewUserTileIds());
        assertEquals(Arrays.asList("3", "1", "5"), ids(new Configuration(server(json), user(null)).getVisibleUserTiles()));
    }

    @Test
    public void anUpdateKeepsTheUserOrderDropsRemovedTilesAndMarksNewConfigurableOnes() {
        final Configuration old = new Configuration(server("{'tiles':{" + TILES + "},'initial-start':{'1':3,'2':2,'3':1}}"), user(new ArrayList<>(Arrays.asList("3", "2", "1")), "1"));
        final Configuration updated = new Configuration(old, server("{'tiles':{'1':{'type':'link'},'3':{'type':'link'},'5':{'type':'link','fixed':true},"
                + "'6':{'type':'link'},'7':{'type':'link','fixed':true},'8':{'type':'teaser'}},'initial-start':{'1':6}}"));
        assertTrue(updated.hasNewConfigurableTilesFromLastUpdate());
        assertFalse(old.hasNewConfigurableTilesFromLastUpdate());
        // Tile 1 stays new from the old user data and the added link 6 is new. Fixed 7 and teaser
        // 8 are not new. The sort is needed because the set has no order.
        assertEquals(Arrays.asList("1", "6"), sorted(updated.getNewUserTileIds()));
        // The kept user order 3, 1 comes first, with the removed tile 2 gone. The fixed tiles 5
        // and 7 follow in no set order.
        assertEquals(Arrays.asList("3", "1"), updated.getUserTileOrderIds().subList(0, 2));
        assertEquals(Arrays.asList("5", "7"), sorted(updated.getUserTileOrderIds().subList(2, 4)));

        // Marking all tiles as shown clears both the flag and the new ids. A later update that
        // adds only the fixed tile 9 raises no flag.
        updated.setAllTilesAsShown();
        assertFalse(updated.hasNewConfigurableTilesFromLastUpdate());
        assertTrue(updated.getNewUserTileIds().isEmpty());
        assertFalse(new Configuration(updated, server("{'tiles':{'1':{'type':'link'},'9':{'type':'link','fixed':true}}}")).hasNewConfigurableTilesFromLastUpdate());
    }

    @Test
    public void visibleUserTilesAreTheConfiguredAndFixedOnesInsideTheirWindow() {
        final Configuration configuration = new Configuration(server("{'tiles':{'1':{'type':'link'},'2':{'type':'link','fixed':true},'3':{'type':'link'},"
                + "'4':{'type':'link','visible':{'from':'2030-01-01T00:00:00+0000','to':'2030-12-31T00:00:00+0000'}}},'initial-start':{'1':1,'2':4}}"));
        configuration.getTile("3").setConfigured(true);
        final Date from = configuration.getTile("4").getVisibleFrom();
        final Date to = configuration.getTile("4").getVisibleTo();
        // Both ends of the window count as inside. At from and at to, tile 1 (position 1) and tile
        // 4 (position 2) lead the list.
        assertEquals(Arrays.asList("1", "4"), ids(configuration.getVisibleUserTiles(from)).subList(0, 2));
        assertEquals(Arrays.asList("1", "4"), ids(configuration.getVisibleUserTiles(to)).subList(0, 2));
        // One millisecond after to, tile 4 is gone, leaving 1, fixed 2 and the hand-configured 3.
        assertEquals(Arrays.asList("1", "2", "3"), sorted(ids(configuration.getVisibleUserTiles(new Date(to.getTime() + 1)))));
        assertEquals(3, configuration.getVisibleUserTiles(new Date(from.getTime() - 1)).size());
        assertEquals(4, configuration.getAllVisibleTiles(from).size());
    }

    @Test
    public void theUserOrderDropsUnknownIdsAndSurvivesARoundTrip() {
        final String json = "{'tiles':{" + TILES + "},'initial-start':{'1':1,'2':2}}";
        final Configuration configuration = new Configuration(server(json));
        // The unknown id 42 and the teaser 4 are dropped, and the fixed tile 5 is appended without
        // being passed.
        configuration.setUserTileOrderIds(Arrays.asList("2", "42", "1", "4"));
        assertEquals(Arrays.asList("2", "1", "5"), configuration.getUserTileOrderIds());

        final JsonUserConfiguration stored = configuration.getUserConfiguration();
        final Configuration restored = new Configuration(server(json), stored);
        assertEquals(Arrays.asList("2", "1", "5"), ids(restored.getVisibleUserTiles()));
        assertTrue(restored.getTile("1").isConfigured());
        assertFalse(restored.getTile("3").isConfigured());
    }

    /**
     * Sorts a copy, because sorting in place would reorder the caller's list, and a subList view
     * writes through to its backing list.
     */
    private static List<String> sorted(List<String> values) {
        final List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }
}
