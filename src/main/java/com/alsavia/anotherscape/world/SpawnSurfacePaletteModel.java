/*
 * Maps block coordinates to surface variant indices: ground always yields grass, while walkways
 * pick one of five stone variants from a fixed coordinate hash, so a given position always gets
 * the same stone.
 */
package com.alsavia.anotherscape.world;

/// Surface variants used by rendered terrain: plain grass for ground, and a scattered mix of stone
/// variants for walkways.
final class SpawnSurfacePaletteModel {
    static final int GROUND_GRASS = 0;
    static final int WALKWAY_STONE_BRICKS = 0;
    static final int WALKWAY_MOSSY_STONE_BRICKS = 1;
    static final int WALKWAY_CRACKED_STONE_BRICKS = 2;
    static final int WALKWAY_COBBLESTONE = 3;
    static final int WALKWAY_ANDESITE = 4;
    static final int WALKWAY_VARIANT_COUNT = 5;

    private SpawnSurfacePaletteModel() {}

    static int groundVariant(int x, int z) {
        return GROUND_GRASS;
    }

    static int walkwayVariant(int x, int z) {
        // Residues 0 to 3 of this hash pick an alternate stone and the other 13 keep plain bricks;
        // for example x=1, z=0 gives 13, so stone bricks.
        int stripe = Math.floorMod(x * 13 + z * 29 + x * z, 17);
        return switch (stripe) {
            case 0 -> WALKWAY_MOSSY_STONE_BRICKS;
            case 1 -> WALKWAY_CRACKED_STONE_BRICKS;
            case 2 -> WALKWAY_COBBLESTONE;
            case 3 -> WALKWAY_ANDESITE;
            default -> WALKWAY_STONE_BRICKS;
        };
    }
}
