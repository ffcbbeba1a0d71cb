/*
 * Tests how TileDeserializer reads colours, the visible date window, type, title, fixed and
 * images, each with a default for missing or unusable values. Tiles are parsed through
 * ConfigurationTest.server.
 */
package de.galnora.a7nord.services;

import static de.galnora.a7nord.services.ConfigurationTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TileDeserializerTest {

    private static Map<String, Tile> tiles(String tiles) {
        return server("{'tiles':{" + tiles + "}}").tiles;
    }

    @Test
    public void coloursAreReadWithAndWithoutHashAndFallBackWhenInvalidOrMissing() {
        // Tile 1 shows that the hash, letter case and surrounding spaces do not matter. Tile 2 has
        // a non-colour string and an array, and tile 3 an empty string. Both fall back: background
        // to white at alpha 217, foreground to black.
        final Map<String, Tile> tiles = tiles("'1':{'background':'#FF0000','foreground':' 00ff00 '},'2':{'background':'red-ish','foreground':['x']},'3':{'background':''}");
        assertEquals(Color.RED, tiles.get("1").getBackgroundColor());
        assertEquals(Color.GREEN, tiles.get("1").getForegroundColor());
        assertEquals(Color.argb(217, 255, 255, 255), tiles.get("2").getBackgroundColor());
        assertEquals(Color.BLACK, tiles.get("2").getForegroundColor());
        assertEquals(Color.argb(217, 255, 255, 255), tiles.get("3").getBackgroundColor());
        assertEquals(Color.BLACK, tiles.get("3").getForegroundColor());
    }

    @Test
    public void visibleDatesAreReadInTheirPatternAndOtherwiseAlwaysVisible() {
        // The time 03:04:05 at +0100 is 02:04:05 UTC on 2 January 2030, which is 1893549845000 ms.
        // The value without a time part is not read, so the end of the window stays at
        // Long.MAX_VALUE.
        final Map<String, Tile> tiles = tiles("'1':{'visible':{'from':'2030-01-02T03:04:05+0100','to':'2030-02-01'}},'2':{}");
        assertEquals(new Date(1893549845000L), tiles.get("1").getVisibleFrom());
        assertEquals(new Date(Long.MAX_VALUE), tiles.get("1").getVisibleTo());
        assertEquals(new Date(0), tiles.get("2").getVisibleFrom());
        assertEquals(new Date(Long.MAX_VALUE), tiles.get("2").getVisibleTo());
        assertTrue(tiles.get("2").isVisible(new Date()));
    }

    @Test
    public void textsFixedAndImagesAreReadWithTheirDefaults() {
        // An explicit images null gives null, while an absent images key gives an empty list.
        // Fixed defaults to false.
        final Map<String, Tile> tiles = tiles("'1':{'type':'link','title':'T','url':'http://u.example/','fixed':true,'images':['a','b']},'2':{'images':null}");
        assertEquals("link", tiles.get("1").getType());
        assertEquals("T", tiles.get("1").getTitle());
        assertTrue(tiles.get("1").isFixed());
        assertEquals(Arrays.asList("a", "b"), tiles.get("1").getImages());
        assertFalse(tiles.get("2").isFixed());
        assertEquals(null, tiles.get("2").getImages());
        assertTrue(tiles("'3':{}").get("3").getImages().isEmpty());
    }
}
