/*
 * Loads the sailing activity catalog from activities.json once, during class initialization, and
 * serves its shoal, wreck and salvage lists. load() parses the JSON with Gson into the Catalog
 * record. It rejects a format version other than 1, empty shoal or wreck lists, and any shoal
 * route that cannot be traversed. Shoal.position turns game time into a point on the shoal's
 * looping route.
 */
package com.alsavia.anotherscape.entity;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class SailingActivityCatalog {
    /**
     * Any exception from load() happens during class initialization, so later uses of this class
     * fail with NoClassDefFoundError.
     */
    private static final Catalog DATA = load();

    private SailingActivityCatalog() {}

    public static List<Shoal> shoals() { return DATA.shoals(); }
    public static List<Wreck> wrecks() { return DATA.wrecks(); }
    public static List<Salvage> salvage() { return DATA.salvage(); }

    /**
     * A linear scan by id that returns null when no entry matches.
     */
    public static Salvage salvage(String id) {
        return salvage().stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
    }

    private static Catalog load() {
        try (var stream = SailingActivityCatalog.class.getResourceAsStream("/data/anotherscape/sailing/activities.json")) {
            if (stream == null) throw new IllegalStateException("Missing sailing activity catalog");
            var data = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Catalog.class);
            if (data.formatVersion() != 1 || data.shoals().isEmpty() || data.wrecks().isEmpty()) {
                throw new IllegalStateException("Invalid sailing activity catalog");
            }
            for (var shoal : data.shoals()) {
                // A positive travel time and route length keep perTile in position() finite and
                // positive.
                if (shoal.nodes().size() < 2 || shoal.travelTicks() <= 0 || shoal.length() <= 0.0) {
                    throw new IllegalStateException("Invalid shoal rotation: " + shoal.id());
                }
            }
            return data;
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private record Catalog(int formatVersion, List<Shoal> shoals, List<Wreck> wrecks, List<Salvage> salvage) {}

    public record Point(double x, double y) {}

    public record Node(double x, double y, int stopTicks) {}

    public record Shoal(
        String id,
        String name,
        String fish,
        int objectId,
        int fishingLevel,
        int minNetTier,
        double fishingXp,
        int sailingXp,
        int lapTicks,
        List<Node> nodes) {

        /**
         * Measures the route as a closed loop, including the segment from the last node back to
         * the first.
         */
        public double length() {
            var length = 0.0;
            for (var i = 0; i < nodes.size(); i++) {
                length += distance(nodes.get(i), nodes.get((i + 1) % nodes.size()));
            }
            return length;
        }

        /**
         * The lap's time left for moving after all node stops are subtracted.
         */
        public int travelTicks() { return lapTicks - nodes.stream().mapToInt(Node::stopTicks).sum(); }

        public Point position(long minecraftTicks) {
            // Each route tick spans 12 game ticks; the route loops every lapTicks.
            var phase = Math.floorMod(minecraftTicks, (long) lapTicks * 12L) / 12.0;
            // Example: nodes A(0,0) and B(30,0), each with a 10-tick stop, and a 100-tick lap.
            // Length is 60 and travel is 80, so perTile is 1.333. At game time 300 the phase is
            // 25: past A's stop it becomes 15, and the A-to-B segment lasts 40, so t is 0.375 and
            // x is 11.25.
            var perTile = travelTicks() / length();
            for (var i = 0; i < nodes.size(); i++) {
                var from = nodes.get(i);
                var to = nodes.get((i + 1) % nodes.size());
                if (phase < from.stopTicks()) return new Point(from.x(), from.y());
                phase -= from.stopTicks();
                var duration = distance(from, to) * perTile;
                if (phase < duration) {
                    var t = phase / duration;
                    return new Point(from.x() + (to.x() - from.x()) * t, from.y() + (to.y() - from.y()) * t);
                }
                phase -= duration;
            }
            // The stops and segment durations add up to lapTicks, so this is reached only when
            // floating-point rounding leaves the phase at or past their sum.
            return new Point(nodes.getFirst().x(), nodes.getFirst().y());
        }

        private static double distance(Node a, Node b) { return Math.hypot(b.x() - a.x(), b.y() - a.y()); }
    }

    public record Wreck(String id, String name, int objectId, String salvage, int level, double xp,
        List<Group> groups) {}
    public record Group(String name, List<int[]> points) {}
    public record Salvage(String id, String name, int itemId, int level, double sortingXp, List<Drop> drops) {}
    public record Drop(String name, int min, int max, int weight) {}
}
