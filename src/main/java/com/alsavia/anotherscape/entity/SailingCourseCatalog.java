/*
 * Reads courses.json from the classpath once, when the class initialises, rejects any catalog that
 * breaks its format or course rules, and keeps the courses as an unmodifiable list served by all()
 * and byId(). Gson maps the JSON into the Catalog, Course and Point records, and Point converts
 * map tile coordinates to world coordinates.
 */
package com.alsavia.anotherscape.entity;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Immutable sailing courses loaded from the bundled courses.json. */
public final class SailingCourseCatalog {
    public record Point(int x, int y) {
        /** Maps course map coordinates to world block centres, three blocks per map tile. */
        public double worldX() { return (x - 3222) * 3 + 1.5; }
        /**
         * Map y grows opposite to world z, so it is subtracted: y 3217 gives (3218 − 3217) × 3 +
         * 1.5 = 4.5.
         */
        public double worldZ() { return (3218 - y) * 3 + 1.5; }
        /**
         * Returns the squared horizontal distance, which avoids a square root; compare it against
         * a squared radius.
         */
        public double distanceSquared(double x, double z) {
            return Math.pow(worldX() - x, 2) + Math.pow(worldZ() - z, 2);
        }
    }

    public record Course(String id, String name, int level, int xp, int marks, String firstReward,
                         int limitSeconds, int targetSeconds, List<Point> points) {
        /**
         * load() requires at least three points, so any loaded course has a start.
         */
        public Point start() { return points.getFirst(); }
    }

    /**
     * Runs during class initialisation; if the resource is missing or invalid, the class fails to
     * initialise.
     */
    private static final List<Course> COURSES = load();

    private SailingCourseCatalog() {}

    public static List<Course> all() { return COURSES; }
    public static Course byId(String id) {
        // Linear scan; returns null for an unknown id.
        return COURSES.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    private static List<Course> load() {
        try (InputStream in = SailingCourseCatalog.class.getResourceAsStream(
                "/data/anotherscape/sailing/courses.json")) {
            if (in == null) throw new IllegalStateException("Missing sailing courses");
            Catalog catalog = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    Catalog.class);
            if (catalog.formatVersion() != 1 || catalog.courses().isEmpty()) {
                throw new IllegalStateException("Invalid sailing courses");
            }
            for (Course course : catalog.courses()) {
                // Each course needs at least three points, positive xp, marks and target time, and
                // a limit strictly longer than its target.
                if (course.points().size() < 3 || course.xp() <= 0 || course.marks() <= 0
                        || course.targetSeconds() <= 0 || course.limitSeconds() <= course.targetSeconds()) {
                    throw new IllegalStateException("Invalid sailing course " + course.id());
                }
            }
            // Returns an unmodifiable copy, so callers of all() cannot change the catalog.
            return List.copyOf(catalog.courses());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private record Catalog(int formatVersion, List<Course> courses) {}
}
