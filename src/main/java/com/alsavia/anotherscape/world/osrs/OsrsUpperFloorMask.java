/*
 * Computes which cells of one 64-by-64 region on a plane count as enclosed floor. Architecture is
 * read for a 192-by-192 scan window that reaches MARGIN cells past each side of the region. A
 * breadth-first fill then marks every non-architecture cell reachable from the window border
 * through four-way steps. A region cell is set when it has ground and is either architecture or
 * was never reached.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.ArrayDeque;

/**
 * Identifies cells on a plane that are enclosed by architecture, by flood-filling
 * from the border of a scan area that extends one region beyond the target region.
 */
public final class OsrsUpperFloorMask {
    public static final int REGION_SIZE = 64;

    /**
     * The margin lets a room crossing the region edge be judged by its full extent, provided it
     * fits within the extra 64 cells.
     */
    private static final int MARGIN = 64;
    private static final int SCAN_SIZE = REGION_SIZE + MARGIN * 2;

    private OsrsUpperFloorMask() {
    }

    /**
     * Returns a {@code 64 x 64} floor mask addressed as {@code x * 64 + y}. A cell is
     * set when it has ground and is either architecture or unreachable from the scan
     * border without crossing architecture.
     */
    public static byte[] enclosedFloorMask(int regionX, int regionY, int plane,
                                           CellSource source) {
        // For regionX = 2 the window starts at x = 64 and the region at 128, which is scan offset
        // 64.
        int minimumX = regionX * REGION_SIZE - MARGIN;
        int minimumY = regionY * REGION_SIZE - MARGIN;
        boolean[] walls = new boolean[SCAN_SIZE * SCAN_SIZE];
        boolean[] outside = new boolean[walls.length];
        for (int x = 0; x < SCAN_SIZE; x++) {
            for (int y = 0; y < SCAN_SIZE; y++) {
                walls[index(x, y)] = source.hasArchitecture(
                        plane, minimumX + x, minimumY + y);
            }
        }

        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Seeds the fill from every border cell that is not architecture; corners are offered
        // twice, but marked cells are skipped.
        for (int coordinate = 0; coordinate < SCAN_SIZE; coordinate++) {
            enqueueOutside(coordinate, 0, walls, outside, queue);
            enqueueOutside(coordinate, SCAN_SIZE - 1, walls, outside, queue);
            enqueueOutside(0, coordinate, walls, outside, queue);
            enqueueOutside(SCAN_SIZE - 1, coordinate, walls, outside, queue);
        }
        // Steps are four-way only, so a purely diagonal gap between walls does not let the outside
        // in.
        while (!queue.isEmpty()) {
            int packed = queue.removeFirst();
            int x = packed / SCAN_SIZE;
            int y = packed % SCAN_SIZE;
            enqueueOutside(x - 1, y, walls, outside, queue);
            enqueueOutside(x + 1, y, walls, outside, queue);
            enqueueOutside(x, y - 1, walls, outside, queue);
            enqueueOutside(x, y + 1, walls, outside, queue);
        }

        byte[] result = new byte[REGION_SIZE * REGION_SIZE];
        int targetX = regionX * REGION_SIZE;
        int targetY = regionY * REGION_SIZE;
        for (int localX = 0; localX < REGION_SIZE; localX++) {
            for (int localY = 0; localY < REGION_SIZE; localY++) {
                int scanX = localX + MARGIN;
                int scanY = localY + MARGIN;
                int scanIndex = index(scanX, scanY);
                // With no architecture in the window every cell is reached, so the mask stays all
                // zero.
                if (source.hasGround(plane, targetX + localX, targetY + localY)
                        && (walls[scanIndex] || !outside[scanIndex])) {
                    result[localX * REGION_SIZE + localY] = 1;
                }
            }
        }
        return result;
    }

    private static void enqueueOutside(
            int x, int y, boolean[] walls, boolean[] outside, ArrayDeque<Integer> queue) {
        // Ignores cells outside the window, walls and cells already marked, so each cell enters
        // the queue at most once.
        if (x < 0 || x >= SCAN_SIZE || y < 0 || y >= SCAN_SIZE) return;
        int index = index(x, y);
        if (walls[index] || outside[index]) return;
        outside[index] = true;
        queue.addLast(index);
    }

    private static int index(int x, int y) {
        return x * SCAN_SIZE + y;
    }

    public interface CellSource {
        boolean hasGround(int plane, int x, int y);
        boolean hasArchitecture(int plane, int x, int y);
    }
}
