package de.galnora.a7nord.services;

import java.util.List;
import java.util.Set;

/**
 * The data class for serialisable user configuration for user tiles.
 *
 */
class JsonUserConfiguration {

    /**
     * Null when absent from the stored JSON; the initial tiles are then used.
     */
    public List<String> configuredTiles;
    public Set<String> newTiles;

}
