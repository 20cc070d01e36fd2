/*
 * Holds six fixed Keldagrim intermap links in one immutable list built once at class load, and
 * routes() hands out that same instance on every call.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.List;

/**
 * Hand-built Keldagrim surface and interior links.
 */
public final class KeldagrimAccessRoutes {
    /**
     * The third and fourth links form a round trip, each arriving one or two tiles away from the
     * other's source.
     */
    private static final List<OsrsMapData.IntermapLink> ROUTES = List.of(
            new OsrsMapData.IntermapLink(2771, 10161, 0, 2730, 3713, 0),
            new OsrsMapData.IntermapLink(2798, 10135, 0, 2796, 3716, 0),
            new OsrsMapData.IntermapLink(2781, 10161, 0, 2838, 10125, 0),
            new OsrsMapData.IntermapLink(2838, 10123, 0, 2780, 10161, 0),
            new OsrsMapData.IntermapLink(2930, 10196, 0, 1940, 4958, 0),
            new OsrsMapData.IntermapLink(1939, 4956, 0, 2931, 10196, 0)
    );

    private KeldagrimAccessRoutes() {
    }

    public static List<OsrsMapData.IntermapLink> routes() {
        return ROUTES;
    }
}
