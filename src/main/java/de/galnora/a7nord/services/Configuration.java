package de.galnora.a7nord.services;

import android.util.Log;

import de.galnora.a7nord.util.designbycontract.Precondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the tiles keyed by id, the server's initial tile order and the user's tile order. Per-tile
 * flags (configured, new to user) live on the Tile objects and are folded back into the user order
 * whenever it is read.
 */
public class Configuration {
    private Map<String, Tile> idToTileMap;
    private List<String> userTileOrderIds;
    private List<String> initialTileIds;
    public static final String TILE_TYPE = "link";
    private boolean hasNewConfigurableTilesFromLastUpdate;

    Configuration(JsonServerConfiguration serverConfiguration) {
        this(serverConfiguration, null);
    }

    Configuration(JsonServerConfiguration serverConfiguration, JsonUserConfiguration userConfiguration) {
        Precondition.parameterIsNotNull(serverConfiguration, "serverConfiguration");

        // load tiles and convert & set initial tiles
        idToTileMap = serverConfiguration.tiles;
        // Filters the server's map in place, so the caller's map also loses every tile whose type
        // is not "link" (case-insensitive).
        filterTileMap(idToTileMap, TILE_TYPE);
        // A missing initial-start section yields an empty list, never null.
        initialTileIds = convertOrCreateInitialTilesList(serverConfiguration.initialTiles);

        // set configured and new tiles
        Set<String> newTileIds = null;
        if (userConfiguration == null) {
            // calculate user tiles from defaults
            userTileOrderIds = new ArrayList<String>(initialTileIds);
        } else {
            // May stay null, in which case completeTileStates keeps each tile's current
            // new-to-user state.
            newTileIds = userConfiguration.newTiles;
            if (userConfiguration.configuredTiles == null) {
                // nothing configured yet, configuredTiles is null if it was not set
                userTileOrderIds = new ArrayList<String>(initialTileIds);
            } else {
                // user has already used the app
                userTileOrderIds = userConfiguration.configuredTiles;
            }
        }
        // Must run after userTileOrderIds is set, since each tile's configured flag is derived
        // from membership in that list.
        completeTileStates(idToTileMap, userTileOrderIds, newTileIds);

        // Only update() sets this flag to true.
        hasNewConfigurableTilesFromLastUpdate = false;
    }

    Configuration(Configuration oldConfiguration, JsonServerConfiguration serverConfiguration) {
        Precondition.parameterIsNotNull(oldConfiguration, "oldConfiguration");
        Precondition.parameterIsNotNull(serverConfiguration, "serverConfiguration");

        // The map and lists are copied, so changing this configuration leaves the old one's
        // collections untouched. The Tile objects themselves are still shared until update()
        // replaces the map.
        idToTileMap = new HashMap<String, Tile>(oldConfiguration.idToTileMap);
        initialTileIds = new ArrayList<String>(oldConfiguration.initialTileIds);
        userTileOrderIds = new ArrayList<String>(oldConfiguration.userTileOrderIds);

        hasNewConfigurableTilesFromLastUpdate = oldConfiguration.hasNewConfigurableTilesFromLastUpdate;

        // update() reads the copied map to detect new tiles and to carry over new-to-user ids, so
        // the copies must exist first.
        update(serverConfiguration);
    }

    /**
     * @return all visible tiles of the loaded configuration. Note that if
     *         configuration is not loaded yet, this list is empty.
     */
    public List<Tile> getAllVisibleTiles() {
        return getAllVisibleTiles(new Date());
    }

    /**
     * @return the tiles which should currently shown to the user. If no user
     *         tiles are set by the user, this is the default tiles at first
     *         call.
     */
    public List<Tile> getVisibleUserTiles() {
        return getVisibleUserTiles(new Date());
    }

    /**
     * @return true if tile which are configurable from the user configuration
     *         tab are added since the last update of the server configuration,
     *         otherwise false.
     */
    public boolean hasNewConfigurableTilesFromLastUpdate() {
        return hasNewConfigurableTilesFromLastUpdate;
    }

    /**
     * Synchronizes the configured component hint with the internally store
     * user tile order.
     */
    private synchronized void synchronizeConfiguredTilesFromTileStates() {
        // Fixed tiles count as configured even if the user never picked them. Example: order [a,
        // b], b and c configured: retain gives [b], then c is appended, giving [b, c]. Appended
        // ids follow HashSet order, not a defined one.
        Set<String> newConfiguredTileIds = new HashSet<String>();
        for (Tile tile : idToTileMap.values()) {
            if (tile.isConfigured() || tile.isFixed()) {
                newConfiguredTileIds.add(tile.getId());
            }
        }

        // remove new user tile ids which are not configured.
        userTileOrderIds.retainAll(newConfiguredTileIds);

        // remove configured tiles which are not in the user order tiles yet.
        newConfiguredTileIds.removeAll(userTileOrderIds);

        // add new configured tiles to the end of the user order tiles.
        userTileOrderIds.addAll(newConfiguredTileIds);
    }

    /**
     * Flag all new configurable tiles as shown in the user configuration View.
     */
    public synchronized void setAllTilesAsShown() {
        hasNewConfigurableTilesFromLastUpdate = false;

        for (String newUserTileId : getNewUserTileIds()) {
            Tile tile = idToTileMap.get(newUserTileId);
            if (tile != null) {
                tile.setNewToUser(false);
            }
        }
    }

    /**
     * @return the current user configuration.
     */
    public synchronized JsonUserConfiguration getUserConfiguration() {
        synchronizeConfiguredTilesFromTileStates();

        JsonUserConfiguration userConfiguration = new JsonUserConfiguration();
        userConfiguration.newTiles = new HashSet<String>(getNewUserTileIds());
        userConfiguration.configuredTiles = new ArrayList<String>(getUserTileOrderIds());
        return userConfiguration;
    }

    /**
     * Testable version of getAllVisibleTiles().
     *
     * @param date the date which should be used to determine visible tiles. All
     *            tiles validity is compared with this tile.
     * @return all visible tiles of the loaded configuration for the given date.
     *         Note that if configuration is not loaded yet, this list is
     *         empty.
     */
    List<Tile> getAllVisibleTiles(Date date) {
        Precondition.parameterIsNotNull(date, "date");

        List<Tile> allTiles = new ArrayList<Tile>();

        for (Tile tile : idToTileMap.values()) {
            if (tile.isVisible(date)) {
                allTiles.add(tile);
            }
        }
        return allTiles;
    }

    /**
     * Testable version of getVisibleUserTiles().
     *
     * @param date the date which should be used to determine visible tiles. All
     *            tiles validity is compared with this tile.
     * @return the tiles which should currently shown to the user. If no user
     *             tiles are set by the user, this is the default tiles at first
     *             call.
     */
    synchronized List<Tile> getVisibleUserTiles(Date date) {
        Precondition.parameterIsNotNull(date, "date");

        List<Tile> visibleTiles = new ArrayList<Tile>();

        // Synchronize first so tiles configured or fixed since the last call appear in the result.
        synchronizeConfiguredTilesFromTileStates();

        for (String tileId : userTileOrderIds) {
            Tile tile = idToTileMap.get(tileId);

            if (tile != null && tile.isVisible(date)) {
                visibleTiles.add(tile);
            }
        }

        return visibleTiles;
    }

    /**
     * @return the tile associated to the given id.
     */
    Tile getTile(String tileId) {
        Precondition.parameterIsNotNull(tileId, "id");
        // Fails the precondition for an unknown id instead of returning null.
        Precondition.objectStateIsTrue(idToTileMap.containsKey(tileId), "there is a tile with the given id");

        return idToTileMap.get(tileId);
    }

    /**
     * @return the internally stored tile order from the user as list of tile Id.
     */
    List<String> getUserTileOrderIds() {
        synchronizeConfiguredTilesFromTileStates();
        // This is the live list, not a copy, so changes made by the caller alter this
        // configuration's order.
        return userTileOrderIds;
    }

    /**
     * Sets userTile order from tileIds. This list represents the order of the
     * selected tiles in the home screen. If a tile Id is not available in the
     * current set of tiles it is just ignored.
     *
     * @param userTileIds the order of the user tile for the home screen as a
     *            list of tiles ids. The new order of user tiles. This
     *            replaces the old order.
     */
    public synchronized void setUserTileOrderIds(List<String> userTileIds) {
        // Unknown ids are dropped, while order and duplicates are kept. Tile flags are not touched
        // here, so the next synchronization keeps only ids whose tile is configured or fixed.
        ArrayList<String> verifiedUserTileIds = new ArrayList<String>();

        for (String tileId : userTileIds) {
            if (idToTileMap.containsKey(tileId)) {
                verifiedUserTileIds.add(tileId);
            }
        }

        userTileOrderIds = verifiedUserTileIds;
    }

    /**
     * Keys are positions, values are tile ids. Example: {"2": 7, "1": 3, "x": 5} gives ["3", "7"]
     * and logs "x". Positions sort numerically, so "10" comes after "2", and "01" counts as 1.
     */
    private static List<String> convertOrCreateInitialTilesList(Map<String, Integer> allInitialTiles) {
        List<String> initialTileIds = new ArrayList<String>();

        if (allInitialTiles != null) {
            // get all indices
            List<Integer> indices = new ArrayList<Integer>();
            Map<Integer, String> indexKeys = new HashMap<Integer, String>();

            for (String indexString : allInitialTiles.keySet()) {
                try {
                    Integer index = Integer.parseInt(indexString);
                    indices.add(index);
                    indexKeys.put(index, indexString);
                } catch (NumberFormatException e) {
                    Log.w(Configuration.class.getName(), "invalid index string found: " + indexString);
                }
            }

            // sort indices
            Collections.sort(indices);

            // add all tiles to list
            for (Integer index : indices) {
                String tileId = String.valueOf(allInitialTiles.get(indexKeys.get(index)));
                initialTileIds.add(tileId);
            }
        }

        return initialTileIds;
    }

    /**
     * Also copies each map key into its tile's id, so ids are only valid after this has run.
     */
    private static void completeTileStates(Map<String, Tile> tileFromNetwork, List<String> userTileOrder, Set<String> userNewTiles) {
        Precondition.parameterIsNotNull(tileFromNetwork, "idToTileMap");
        Precondition.parameterIsNotNull(userTileOrder, "userTileOrderIds");

        for (String tileId : tileFromNetwork.keySet()) {
            Tile tile = tileFromNetwork.get(tileId);
            tile.setId(tileId);
            tile.setConfigured(userTileOrder.contains(tileId));

            // when userNewTiles is null, the tiles new status is kept.
            if (userNewTiles != null) {
                tile.setNewToUser(userNewTiles.contains(tileId));
            }
        }
    }

    /**
     * Removal goes through the iterator, which avoids a ConcurrentModificationException while
     * walking the map.
     */
    private void filterTileMap(Map<String, Tile> idToTileMap, String type) {
        Precondition.parameterIsNotNull(idToTileMap, "idToTileMap");
        Precondition.parameterIsNotNull(type, "tileType");

        Iterator<Map.Entry<String, Tile>> tileIterator = idToTileMap.entrySet().iterator();
        while (tileIterator.hasNext()) {
            Map.Entry<String, Tile> entry = tileIterator.next();
            String tileType = entry.getValue().getType();
            if (!type.equalsIgnoreCase(tileType)) {
                tileIterator.remove();
            }
        }
    }

    List<String> getNewUserTileIds() {
        List<String> newUserTiles = new ArrayList<String>();

        for (Tile tile : idToTileMap.values()) {
            if (tile.isNewToUser()) {
                newUserTiles.add(tile.getId());
            }
        }

        return newUserTiles;
    }

    /**
     * Updates the configuration with the new tiles of the give server
     * configuration.
     *
     * @param serverConfiguration the new server configuration.
     */
    void update(JsonServerConfiguration serverConfiguration) {
        Precondition.parameterIsNotNull(serverConfiguration, "serverConfiguration");

        Map<String, Tile> tileFromNetwork = serverConfiguration.tiles;
        // Filter before comparing, so tiles of other types are never reported as new.
        filterTileMap(tileFromNetwork, TILE_TYPE);

        // determine new app tiles
        Set<String> newTiles = computeNewTileIds(idToTileMap, tileFromNetwork);
        // True only for ids missing from the previous map that are not fixed. New-to-user ids
        // carried over from earlier updates do not set it.
        hasNewConfigurableTilesFromLastUpdate = !newTiles.isEmpty();

        // add user new tiles from previous update to the newTiles list.
        newTiles.addAll(getNewUserTileIds());

        // update tiles
        idToTileMap = new HashMap<String, Tile>(tileFromNetwork);

        // update initial tiles, remove and reorder user tiles - null-safe
        initialTileIds = convertOrCreateInitialTilesList(serverConfiguration.initialTiles);
        // If the old order was null or empty, the initial tiles are used. If it held ids and none
        // of them survive, the result is empty rather than the defaults.
        userTileOrderIds = calculateUserTiles(userTileOrderIds, idToTileMap, initialTileIds);

        // Carried-over new ids that no longer exist are ignored, since only keys of the new map
        // are visited.
        completeTileStates(idToTileMap, userTileOrderIds, newTiles);
    }

    private static List<String> calculateUserTiles(List<String> oldUserTileOrderIds, Map<String, Tile> newTiles, List<String> initialTileIds) {
        List<String> userTiles = null;

        if (oldUserTileOrderIds != null) {
            // keep only user tiles which still exist
            userTiles = new ArrayList<String>();
            for (String tileId : oldUserTileOrderIds) {
                if (newTiles.containsKey(tileId)) {
                    userTiles.add(tileId);
                }
            }
        }

        if (oldUserTileOrderIds == null || oldUserTileOrderIds.isEmpty()) {
            // when no user tiles are set, default tiles are used.
            userTiles = new ArrayList<String>(initialTileIds);
        }
        return userTiles;
    }

    private Set<String> computeNewTileIds(Map<String, Tile> before, Map<String, Tile> after) {
        Set<String> newTileIds = new HashSet<String>();
        for (String identifier : after.keySet()) {
            // Fixed tiles are never reported as new.
            if (!before.containsKey(identifier) && !after.get(identifier).isFixed()) {
                newTileIds.add(identifier);
            }
        }
        return newTileIds;
    }
}
