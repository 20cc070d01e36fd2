/*
 * Reads one bundled JSON resource, once, into ports, tasks and spawns, and offers lookups by task
 * id, by port id and by nearest port to a world position. Port map coordinates become world
 * positions through OsrsSailingActivities.world, and courier titles look up their destination
 * port. A missing resource, a format version other than 1 or an empty task list fails class
 * initialisation.
 */
package com.alsavia.anotherscape.entity;

import com.google.gson.Gson;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Ports, tasks and spawns loaded from one bundled data file.
 */
public final class SailingPortTaskCatalog {
    /**
     * This field is filled during class initialisation, and every accessor reads it.
     */
    private static final Catalog DATA = load();

    private SailingPortTaskCatalog() {
    }

    /** A named port with its map coordinates, ledger and board. */
    public record Port(String id, String name, int level, int x, int y, int[] ledger, int[] board) {
        public Vec3 position() {
            // Map x and y are converted with a fixed third argument of 51.
            return OsrsSailingActivities.world(x, y, 51);
        }
    }

    /**
     * A courier delivery or bounty task offered at a port.
     */
    public record Task(int id, String kind, int level, int xp, String port, String item,
                       int quantity, String origin, String destination, String monster,
                       String entity, int denominator, boolean guaranteed) {
        public boolean courier() { return kind.equals("courier"); }
        /**
         * For a courier task, the destination must name a catalogued port, because the lookup
         * returns null otherwise.
         */
        public String title() { return courier() ? item + " to " + port(destination).name()
                : item + " bounty"; }

        /**
         * This overloads the record's port() accessor with a one-argument lookup that forwards to
         * the catalog.
         */
        private static Port port(String id) { return SailingPortTaskCatalog.port(id); }
    }

    /**
     * An entity spawn at map coordinates.
     */
    public record Spawn(String entity, int x, int y) {}

    private record Catalog(int formatVersion, List<Port> ports, List<Task> tasks, List<Spawn> spawns) {
    }

    public static List<Port> ports() { return DATA.ports(); }
    public static List<Task> tasks() { return DATA.tasks(); }
    /**
     * A file without a spawns field leaves the list null, so an empty list is returned instead.
     */
    public static List<Spawn> spawns() { return DATA.spawns() == null ? List.of() : DATA.spawns(); }

    public static Task task(int id) {
        // A linear scan that returns the first match, or null.
        return tasks().stream().filter(t -> t.id() == id).findFirst().orElse(null);
    }

    public static Port port(String id) {
        return ports().stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    /** The closest port within 100 blocks horizontally, or null if there is none. */
    public static Port near(Vec3 position) {
        Port result = null;
        // best holds a squared distance, so 10_000 means 100 blocks. Because the test is strict, a
        // dock 60 east and 80 north (3600+6400) is not taken, and on ties the earlier port wins.
        double best = 10_000;
        for (Port port : ports()) {
            Vec3 dock = port.position();
            double d = Math.pow(position.x - dock.x, 2) + Math.pow(position.z - dock.z, 2);
            if (d < best) {
                best = d;
                result = port;
            }
        }
        return result;
    }

    /** The selectable board size for the given Sailing level. */
    public static int capacity(int sailing) {
        // For example, level 56 gives 4, 55 gives 3, and anything below 7 gives 1.
        return sailing >= 84 ? 5 : sailing >= 56 ? 4 : sailing >= 28 ? 3
                : sailing >= 7 ? 2 : 1;
    }

    private static Catalog load() {
        try (InputStream input = SailingPortTaskCatalog.class
                .getResourceAsStream("/data/anotherscape/sailing/port_tasks.json")) {
            if (input == null) throw new IllegalStateException("Missing port task catalog");
            // Gson maps the JSON's top-level fields onto Catalog's components by name.
            Catalog data = new Gson().fromJson(
                    new InputStreamReader(input, StandardCharsets.UTF_8), Catalog.class);
            // Only the version and the task list are checked.
            if (data.formatVersion() != 1 || data.tasks().isEmpty())
                throw new IllegalStateException("Invalid port task catalog");
            return data;
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }
}
