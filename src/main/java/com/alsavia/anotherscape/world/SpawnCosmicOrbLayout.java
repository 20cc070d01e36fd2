/*
 * Builds a fixed list of sky-orb positions inside the spawn dome from a Random with a constant
 * seed, so every call returns the same layout. Candidates walk a golden-angle spiral with a small
 * random twist and an area-uniform radius. Each candidate's height is bounded by
 * SpawnDomeModel.ceilingY, and repeated block positions are rejected. Each accepted position gets
 * a variant hashed from its coordinates through visualSeed and variantAt.
 */
package com.alsavia.anotherscape.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Deterministically places the sky orbs inside the spawn dome, one per distinct block position.
 */
public final class SpawnCosmicOrbLayout {
    public static final int ORB_COUNT = 64;
    public static final int VARIANT_COUNT = 8;

    private static final long SEED = 5716002869645296961L;
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    private SpawnCosmicOrbLayout() {
    }

    public static List<Orb> create() {
        return createCandidates(ORB_COUNT);
    }

    static List<Orb> createCandidates(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Orb candidate count cannot be negative");
        }

        Random random = new Random(SEED);
        List<Orb> orbs = new ArrayList<>(count);
        Set<Coordinate> occupied = new HashSet<>();
        int candidate = 0;
        // Loops until count distinct orbs are accepted, with no cap on attempts; a count of 0
        // returns an empty list at once.
        while (orbs.size() < count) {
            // The candidate index advances even for rejected candidates, so skipped points still
            // move the spiral on; the random twist adds up to 0.45 radians.
            double angle = candidate++ * GOLDEN_ANGLE + random.nextDouble() * 0.45;
            // The square root of a uniform draw spreads points evenly by area rather than crowding
            // the centre; radius runs from 9 up to 71.
            double radius = 9.0 + Math.sqrt(random.nextDouble()) * 62.0;
            int x = (int) Math.round(Math.cos(angle) * radius);
            int z = (int) Math.round(Math.sin(angle) * radius);
            int ceiling = SpawnDomeModel.ceilingY(x, z);
            if (ceiling < 14) {
                continue;
            }

            // Gives y from 7 up to ceiling - 5, e.g. ceiling 40 → nextInt(29) → y in 7..35;
            // Math.max keeps the nextInt bound positive.
            int y = 7 + random.nextInt(Math.max(1, ceiling - 11));
            Coordinate coordinate = new Coordinate(x, y, z);
            // A duplicate fails add and is skipped after its random draws are spent, so the draw
            // sequence still depends on every candidate tried.
            if (!occupied.add(coordinate)) {
                continue;
            }

            int variant = variantAt(x, y, z);
            orbs.add(new Orb(x, y, z, variant));
        }
        return List.copyOf(orbs);
    }

    /** Gives each placement one stable variant derived from its position. */
    public static int variantAt(int x, int y, int z) {
        // floorMod maps negative hashes into 0..VARIANT_COUNT-1 as well.
        return (int) Math.floorMod(visualSeed(x, y, z), VARIANT_COUNT);
    }

    /** A deterministic hash of the orb position. */
    public static long visualSeed(int x, int y, int z) {
        // Multiplication binds tighter than ^, so this is (x*3129871) ^ (z*116129781) ^ y in long
        // arithmetic; later products overflow and wrap as Java longs do.
        long seed = x * 3129871L ^ z * 116129781L ^ y;
        seed = seed * seed * 42317861L + seed * 11L;
        seed ^= seed >>> 30;
        seed *= 0xBF58476D1CE4E5B9L;
        seed ^= seed >>> 27;
        seed *= 0x94D049BB133111EBL;
        seed ^= seed >>> 31;
        return seed;
    }

    public record Orb(int x, int y, int z, int variant) {
    }

    private record Coordinate(int x, int y, int z) {
    }
}
