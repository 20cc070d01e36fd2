/*
 * Adjusts OSRS model vertices to follow the terrain. load reads per-object footprints from a
 * tab-separated resource; baseY averages the ground at a footprint's centre tiles, and plane picks
 * the plane whose base best matches a model height. positions rotates each vertex by a
 * quarter-turn count and lifts its Y by the surface height there minus the origin height, using
 * heightAt's bilinear sampling when given a HeightSampler.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.AnotherScape;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Conforms OSRS model vertices to the ground surface. */
public final class OsrsGroundContour {
    private OsrsGroundContour() {
    }

    public record Footprint(int width, int depth) {
    }

    /** Supplies OSRS map-tile height units for one render plane. */
    @FunctionalInterface
    public interface HeightSampler {
        double height(int plane, int x, int y);
    }

    /** Supplies a continuous surface height at a Minecraft X/Z point. */
    @FunctionalInterface
    public interface SurfaceSampler {
        double height(double localX, double localZ);
    }

    /**
     * Returns object id to footprint; a missing resource gives an empty map.
     */
    public static Map<Integer, Footprint> load(ResourceManager resources) {
        Optional<Resource> resource = resources.getResource(ResourceLocation.fromNamespaceAndPath(
                "anotherscape", "osrs_map/ground_contours.tsv"));
        if (resource.isEmpty()) {
            return Map.of();
        }
        Map<Integer, Footprint> result = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // Each line is id, width and depth separated by tabs; a later line with the same
                // id replaces the earlier one.
                String[] fields = line.split("\t");
                result.put(
                        Integer.parseInt(fields[0]),
                        new Footprint(Integer.parseInt(fields[1]), Integer.parseInt(fields[2])));
            }
            return Map.copyOf(result);
        } catch (Exception exception) {
            AnotherScape.LOGGER.error("Could not load OSRS ground contours", exception);
            return Map.of();
        }
    }

    public static double baseY(
            HeightSampler heights, int plane, int x, int y, int width, int depth) {
        // Samples the four tiles around the footprint centre: width 3 uses x+1 and x+2, width 2
        // uses x+1 twice, and width 1 uses x and x+1.
        return (heights.height(plane, x + (width >> 1), y + (depth >> 1))
                + heights.height(plane, x + ((width + 1) >> 1), y + (depth >> 1))
                + heights.height(plane, x + (width >> 1), y + ((depth + 1) >> 1))
                + heights.height(plane, x + ((width + 1) >> 1), y + ((depth + 1) >> 1))) / 4.0D;
    }

    /**
     * Picks the plane whose ground base height is closest to {@code originY}.
     *
     * @param originY representative vertex Y from the model
     */
    public static int plane(
            HeightSampler heights,
            double originY,
            int x,
            int y,
            int width,
            int depth) {
        int nearest = 0;
        double difference = Double.POSITIVE_INFINITY;
        // Only planes 0 to 3 are tried; the strict less-than keeps the lower plane on a tie.
        for (int plane = 0; plane < 4; plane++) {
            double candidate = Math.abs(baseY(heights, plane, x, y, width, depth) - originY);
            if (candidate < difference) {
                difference = candidate;
                nearest = plane;
            }
        }
        return nearest;
    }

    /** Samples the bilinear ground surface at a Minecraft X/Z point. */
    public static double heightAt(
            HeightSampler heights, int plane, double localX, double localZ) {
        // Converts Minecraft X/Z to tile coordinates, with Z running against tile y: localX 4.5
        // gives x 3223.5, so x0 is 3223 and fx is 0.5.
        double x = localX / 3.0D + 3_222.0D;
        double y = 3_219.0D - localZ / 3.0D;

        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        double fx = x - x0;
        double fy = y - y0;
        // Interpolates along x on rows y0 and y0+1, then between the two rows by fy.
        double south = heights.height(plane, x0, y0) * (1.0D - fx)
                + heights.height(plane, x0 + 1, y0) * fx;
        double north = heights.height(plane, x0, y0 + 1) * (1.0D - fx)
                + heights.height(plane, x0 + 1, y0 + 1) * fx;
        return south * (1.0D - fy) + north * fy;
    }

    public static float[] positions(
            float[] source,
            int rotation,
            int plane,
            double originX,
            double originY,
            double originZ,
            HeightSampler heights) {
        return positions(
                source, rotation, originX, originY, originZ,
                (x, z) -> heightAt(heights, plane, x, z));
    }

    /**
     * Applies rotation and surface conformation in one pass, so rotated
     * coordinates are never retained.
     */
    public static float[] positions(
            float[] source,
            int rotation,
            double originX,
            double originY,
            double originZ,
            SurfaceSampler surface) {
        // The clone keeps X and Z as given and only Y is shifted, so the caller's array is left
        // untouched.
        float[] result = source.clone();
        for (int i = 0; i < result.length; i += 3) {
            double x = source[i];
            double z = source[i + 2];
            // Same quarter turns as the essence voxels: rotation 1 maps (x, z) to (-z, x).
            double rx = switch (rotation & 3) {
                case 1 -> -z;
                case 2 -> -x;
                case 3 -> z;
                default -> x;
            };
            double rz = switch (rotation & 3) {
                case 1 -> x;
                case 2 -> -z;
                case 3 -> -x;
                default -> z;
            };
            double top = surface.height(originX + rx, originZ + rz);
            // A non-finite surface height leaves the vertex at its model Y.
            if (Double.isFinite(top)) {
                result[i + 1] += (float) (top - originY);
            }
        }
        return result;
    }
}
