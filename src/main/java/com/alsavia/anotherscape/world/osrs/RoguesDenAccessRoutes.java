package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/** Two-way access routes between the OSRS surface and Rogues' Den. */
final class RoguesDenAccessRoutes {
    /**
     * Each link has a reversed twin, so the den can be left the way it was entered.
     */
    private static final List<OsrsMapData.IntermapLink> ROUTES = List.of(
            new OsrsMapData.IntermapLink(2906, 3537, 0, 3061, 4985, 1),
            new OsrsMapData.IntermapLink(3061, 4985, 1, 2906, 3537, 0));

    private RoguesDenAccessRoutes() {}

    static List<OsrsMapData.IntermapLink> routes() { return ROUTES; }
}
