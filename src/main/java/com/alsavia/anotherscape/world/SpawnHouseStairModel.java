/*
 * Produces absolute block positions around a given hub-house centre for a two-block-wide stair
 * flight, the hole cut in the upper floor above it, and railings along both. Every list derives
 * from the same constants, so the flight, the opening and the rails line up. The flight climbs
 * from y 1 toward y 6 while z drops by one per step. Each method returns an immutable list.
 */
package com.alsavia.anotherscape.world;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable relative stairway and landing geometry for the hub house.
 */
final class SpawnHouseStairModel {
    private static final int MIN_X_OFFSET = -3;
    private static final int MAX_X_OFFSET = -2;
    private static final int FIRST_STEP_Y = 1;
    private static final int FIRST_STEP_Z_OFFSET = 3;
    private static final int STEP_COUNT = 6;
    private static final int UPPER_FLOOR_Y = 6;
    private static final int OPENING_MIN_Z_OFFSET = -2;
    private static final int OPENING_MAX_Z_OFFSET = 3;
    private static final int LEFT_RAIL_X_OFFSET = -4;
    private static final int RIGHT_RAIL_X_OFFSET = -1;

    private SpawnHouseStairModel() {
    }

    static List<Offset> steps(int centerX, int centerZ) {
        List<Offset> steps = new ArrayList<>(12);
        // Two columns, at centre x - 3 and x - 2, times 6 steps gives 12 entries. With centreZ 0
        // the steps run (y1, z3), (y2, z2) … (y6, z-2).
        for (int x = centerX + MIN_X_OFFSET; x <= centerX + MAX_X_OFFSET; x++) {
            for (int step = 0; step < STEP_COUNT; step++) {
                steps.add(new Offset(x, FIRST_STEP_Y + step, centerZ + FIRST_STEP_Z_OFFSET - step));
            }
        }
        return List.copyOf(steps);
    }

    static List<Offset> upperFloorOpening(int centerX, int centerZ) {
        List<Offset> opening = new ArrayList<>(12);
        for (int x = centerX + MIN_X_OFFSET; x <= centerX + MAX_X_OFFSET; x++) {
            // The opening spans z from -2 to 3 at y 6, the same z range the six steps cover, so
            // the flight rises through it; 2 × 6 = 12 entries.
            for (int z = centerZ + OPENING_MIN_Z_OFFSET; z <= centerZ + OPENING_MAX_Z_OFFSET; z++) {
                opening.add(new Offset(x, UPPER_FLOOR_Y, z));
            }
        }
        return List.copyOf(opening);
    }

    static List<Offset> flightRailings(int centerX, int centerZ) {
        List<Offset> railings = new ArrayList<>(10);
        // Rails at x offsets -4 and -1 sit just outside the two step columns.
        for (int xOffset : new int[]{LEFT_RAIL_X_OFFSET, RIGHT_RAIL_X_OFFSET}) {
            // Only 5 rail posts per side, from (y1, z3) to (y5, z-1), one short of the top step;
            // 10 entries in all.
            for (int step = 0; step < 5; step++) {
                railings.add(new Offset(centerX + xOffset, FIRST_STEP_Y + step, centerZ + FIRST_STEP_Z_OFFSET - step));
            }
        }
        return List.copyOf(railings);
    }

    static List<Offset> upperFloorRailings(int centerX, int centerZ) {
        List<Offset> railings = new ArrayList<>(12);
        for (int xOffset : new int[]{LEFT_RAIL_X_OFFSET, RIGHT_RAIL_X_OFFSET}) {
            // Upper rails stand at y 7, one above the floor, along each side of the opening; 2 × 6
            // = 12 entries.
            for (int z = centerZ + OPENING_MIN_Z_OFFSET; z <= centerZ + OPENING_MAX_Z_OFFSET; z++) {
                railings.add(new Offset(centerX + xOffset, UPPER_FLOOR_Y + 1, z));
            }
        }
        return List.copyOf(railings);
    }

    record Offset(int x, int y, int z) {
    }
}
