/*
 * Builds a Tile from one JSON object for Gson. Colors are parsed from hex strings, texts and
 * images go through the Gson context, and the visibility window comes from the nested visible
 * object through a dotted-path lookup. A missing, non-primitive or unparsable color or date falls
 * back to a default instead of failing.
 */
package de.galnora.a7nord.services;

import android.graphics.Color;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class TileDeserializer implements JsonDeserializer<Tile> {
    
    private static final int DEFAULT_FOREGROUND = Color.BLACK;
    /**
     * White at alpha 217 of 255, used when background is absent or unparsable.
     */
    private static final int DEFAULT_BACKGROUND = Color.argb(217, 255, 255, 255);
    /**
     * Expects seconds and a numeric zone offset such as +0100; text that lacks any part fails to
     * parse and falls back to the default.
     */
    private static final DateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * The epoch and the largest Date together form an unbounded window, so a tile without
     * visible.from or visible.to passes isVisible for any date.
     */
    static final Date DEFAULT_VISIBLE_FROM = new Date(0);
    static final Date DEFAULT_VISIBLE_TO = new Date(Long.MAX_VALUE);
    static {
        // Fixes the formatter's zone to UTC instead of the device default.
        ISO_8601_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    private static int parseColor(final JsonElement element, final int defaultColor) {
        int result;
        // JSON null arrives as JsonNull, which is not a primitive, so it also yields the default.
        if (element == null || !element.isJsonPrimitive()) {
            result = defaultColor;
        } else {
            final String value = element.getAsString();
            if (value == null || value.trim().isEmpty()) {
                result = defaultColor;
            } else {
                final String trimmedValue = value.trim();
                // A missing # is added, so "ff0000" and "#ff0000" both parse. A name such as "red"
                // becomes "#red" and fails, as does any length Color.parseColor rejects, and the
                // default is kept.
                final String adjustedValue = !trimmedValue.startsWith("#") ? "#" + trimmedValue : trimmedValue;
                try {
                    result = Color.parseColor(adjustedValue);
                } catch (IllegalArgumentException e) {
                    // fallback if the color has an invalid value
                    result = defaultColor;
                }
            }
        }
        return result;
    }

    private static Date parseDate(final JsonElement element, final Date defaultValue) {
        Date result;
        if (element == null || !element.isJsonPrimitive()) {
            result = defaultValue;
        } else {
            final String value = element.getAsString();
            if (value == null || value.trim().isEmpty()) {
                result = defaultValue;
            } else {
                try {
                    result = ISO_8601_DATE_FORMAT.parse(value.trim());
                } catch (ParseException e) {
                    // fallback if the date has an invalid pattern
                    result = defaultValue;
                }
            }
        }
        return result;
    }

    /**
     * Walks a dotted path one key at a time, so "visible.from" reads root.visible.from; once a
     * step is missing or not an object, the result stays null to the end.
     */
    private JsonElement get(final JsonElement jsonElement, final String property) {
        JsonElement result = jsonElement;
    
        final String[] properties = property.split("\\.");
        for (String prop : properties) {
            if (result != null && result.isJsonObject()) {
                JsonObject object = result.getAsJsonObject();
                result = object.get(prop);
            } else {
                result = null;
            }
        }
        
        return result;
    }
    
    @Override
    public Tile deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final Tile tile = new Tile();

        // Throws IllegalStateException when the element is not a JSON object.
        final JsonObject root = jsonElement.getAsJsonObject();
        tile.setBackgroundColor(parseColor(root.get("background"), DEFAULT_BACKGROUND));
        tile.setForegroundColor(parseColor(root.get("foreground"), DEFAULT_FOREGROUND));

        // Absent keys leave these strings null.
        tile.setType(context.deserialize(root.get("type"), String.class));
        tile.setLabel(context.deserialize(root.get("label"), String.class));
        tile.setHeadline(context.deserialize(root.get("headline"), String.class));
        tile.setTitle(context.deserialize(root.get("title"), String.class));
        tile.setUrl(context.deserialize(root.get("url"), String.class));
        
        // Without a primitive fixed value the tile keeps the default false.
        final JsonElement fixedEl = root.get("fixed");
        if (fixedEl != null && fixedEl.isJsonPrimitive()) {
            tile.setFixed(fixedEl.getAsBoolean());
        }

        // Only an absent key gives the empty list; an explicit null is a JsonNull here, goes to
        // the context and yields null images.
        final JsonElement imagesEl = root.get("images");
        if (imagesEl != null) {
            List<String> images = context.deserialize(imagesEl, List.class);
            tile.setImages(images);
        } else {
            tile.setImages(Collections.<String>emptyList());
        }
        
        // ISO_8601_DATE_FORMAT
        tile.setVisibleFrom(parseDate(get(jsonElement, "visible.from"), DEFAULT_VISIBLE_FROM));
        tile.setVisibleTo(parseDate(get(jsonElement, "visible.to"), DEFAULT_VISIBLE_TO));
        
        // The id and the transient flags are left unset for the caller.
        return tile;
    }
}
