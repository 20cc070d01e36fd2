package com.alsavia.anotherscape.client.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The footprint of a sailing hull model, used to keep the sea from showing through its deck. The
 * outline is the convex hull, in model units, of every vertex of the visible faces, wound
 * counter-clockwise in x/z so every inside point lies left of each edge.
 */
public final class SailingHullWaterMask {
    private SailingHullWaterMask() {
    }

    public static List<Point> outline(OsrsObjectAsset.Geometry geometry) {
        float[] positions = geometry.positions();
        List<Point> points = new ArrayList<>();
        // Faces with alpha 0 are hidden helpers, so they do not widen the mask.
        for (OsrsObjectAsset.Face face : geometry.faces()) {
            if (face.alpha() == 0) {
                continue;
            }
            for (int vertex : new int[]{face.first(), face.second(), face.third()}) {
                points.add(new Point(positions[vertex * 3], positions[vertex * 3 + 2]));
            }
        }
        Point[] sorted = points.stream().distinct()
                .sorted(Comparator.comparingDouble(Point::x).thenComparingDouble(Point::z))
                .toArray(Point[]::new);
        if (sorted.length < 3) {
            return List.of(sorted);
        }
        // Monotone chain: the lower chain left to right, then the upper chain back. A turn that is
        // not strictly counter-clockwise is dropped, so collinear points never reach the outline.
        Point[] hull = new Point[sorted.length * 2];
        int size = 0;
        for (Point point : sorted) {
            while (size >= 2 && cross(hull[size - 2], hull[size - 1], point) <= 0.0F) size--;
            hull[size++] = point;
        }
        int lowerSize = size + 1;
        for (int i = sorted.length - 2; i >= 0; i--) {
            while (size >= lowerSize && cross(hull[size - 2], hull[size - 1], sorted[i]) <= 0.0F) size--;
            hull[size++] = sorted[i];
        }
        // The last point repeats the first.
        return List.of(Arrays.copyOf(hull, size - 1));
    }

    /** Positive when c lies left of the edge from a to b. */
    private static float cross(Point a, Point b, Point c) {
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    public record Point(float x, float z) {
    }
}
