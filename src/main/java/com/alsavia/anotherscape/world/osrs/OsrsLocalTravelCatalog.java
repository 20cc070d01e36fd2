/*
 * Loads the bundled tab-separated local travel catalog once, when the class initializes, and keeps
 * it as an unmodifiable list of routes that routes() hands out. load reads the resource line by
 * line and skips blank lines and lines starting with '#'. Each remaining row must have exactly
 * four tab-separated fields: a source coordinate, a destination coordinate, an object id and an
 * area text. coordinate turns each coordinate field into an x, y, plane triple. A missing
 * resource, malformed row or bad number becomes an IllegalStateException, which during static
 * initialization stops the class from loading.
 */
package com.alsavia.anotherscape.world.osrs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Local travel routes loaded from the bundled tab-separated catalog. */
public final class OsrsLocalTravelCatalog {
    private static final List<Route> ROUTES = load();

    private OsrsLocalTravelCatalog() {
    }

    public static List<Route> routes() {
        return ROUTES;
    }

    private static List<Route> load() {
        InputStream stream = OsrsLocalTravelCatalog.class.getResourceAsStream("/data/anotherscape/osrs_map/local_travel.tsv");
        if (stream == null) {
            throw new IllegalStateException("Missing OSRS local travel catalog");
        }
        List<Route> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a row ending in an empty area, such
                // as "a\tb\t5\t", still splits into four fields instead of three.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Malformed local travel row");
                }
                int[] source = coordinate(fields[0]);
                int[] destination = coordinate(fields[1]);
                result.add(new Route(source[0], source[1], source[2],
                    destination[0], destination[1], destination[2],
                    Integer.parseInt(fields[2]), fields[3]));
            }
        } catch (IOException | NumberFormatException exception) {
            throw new IllegalStateException("Invalid OSRS local travel catalog", exception);
        }
        // List.copyOf makes the shared catalog unmodifiable, so callers of routes() cannot alter
        // it.
        return List.copyOf(result);
    }

    /**
     * Expects exactly three single-space-separated integers, for example "3222 3218 0". A doubled
     * space yields an extra empty entry and fails the count check. x and y must be non-negative
     * and the plane must lie in 0..3; a non-numeric value throws NumberFormatException, which load
     * also converts.
     */
    private static int[] coordinate(String text) throws IOException {
        String[] values = text.split(" ");
        if (values.length != 3) {
            throw new IOException("Malformed local travel coordinate");
        }
        int[] point = {Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2])};
        if (point[0] < 0 || point[1] < 0 || point[2] < 0 || point[2] > 3) {
            throw new IOException("Local travel coordinate outside OSRS map");
        }
        return point;
    }

    public record Route(int sourceX, int sourceY, int sourcePlane, int destinationX, int destinationY,
                        int destinationPlane, int objectId, String area) {
    }
}
