/*
 * Lists eleven axis-aligned rectangles on X and Z that mark the residential paths, with no height.
 */
package com.alsavia.anotherscape.world;

import java.util.List;

/** Walkable path rectangles of the residential area. */
final class SpawnResidentialLayout {
    record Path(int minX, int minZ, int maxX, int maxZ) {}

    private SpawnResidentialLayout() {}

    /**
     * List.of returns a new unmodifiable list on each call.
     */
    static List<Path> paths() {
        return List.of(
                new Path(-35, -31, -33, 31), new Path(-37, -23, -36, -21),
                new Path(-37, 21, -36, 23), new Path(-34, 30, -29, 32),
                new Path(-31, 32, -29, 35), new Path(33, 0, 35, 30),
                new Path(30, 29, 35, 31),
                new Path(-66, -40, -64, -24), new Path(-64, -40, -56, -38),
                new Path(-65, 24, -63, 25), new Path(63, 24, 65, 25));
    }
}
