package de.galnora.a7nord.services;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The json deserialising object of the server configuration. This class nearly
 * has the same structure like JSON server configuration.
 *
 */
class JsonServerConfiguration {

    public List<String> backgrounds;

    public Map<String, Tile> tiles;

    /**
     * Keys are position strings such as "1", and values are tile ids.
     */
    @SerializedName("initial-start")
    public Map<String, Integer> initialTiles;

    /**
     * The date when the configuration has been loaded or reloaded from the
     * server. Note that if the transient modifier is set, this value is not
     * serialized.
     */
    private transient Date timeLoaded = new Date();


    public Date getTimeLoaded() {
        return timeLoaded;
    }
}
