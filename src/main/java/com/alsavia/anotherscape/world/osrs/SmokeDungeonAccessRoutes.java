/*
 * Supplies four fixed Intermap links from the plane-0 tiles next to map tile 3205,9379 (one step
 * north, south, east and west) to the single plane-0 tile 3310,2961, so each entrance tile leads
 * to the same exit.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/** Fixed Intermap links between the dungeon entrance tiles and their surface exit. */
final class SmokeDungeonAccessRoutes {
    private SmokeDungeonAccessRoutes() {}

    /**
     * List.of builds a new unmodifiable list on each call, so callers cannot add routes to it.
     */
    static List<OsrsMapData.IntermapLink> routes() {
        return List.of(
                new OsrsMapData.IntermapLink(
                        3206, 9379, 0,
                        3310, 2961, 0),
                new OsrsMapData.IntermapLink(
                        3205, 9380, 0,
                        3310, 2961, 0),
                new OsrsMapData.IntermapLink(
                        3204, 9379, 0,
                        3310, 2961, 0),
                new OsrsMapData.IntermapLink(
                        3205, 9378, 0,
                        3310, 2961, 0));
    }
}
