/*
 * Computes the horizontal bounding box of an object's packed voxels, centered on the object, and
 * tests conservatively whether that box could touch a 16 by 16 chunk. The test rotates the box in
 * quarter turns, places it at an origin and widens it by a padding before comparing block
 * coordinates.
 */
package com.alsavia.anotherscape.world.osrs;

public record OsrsObjectVoxelBounds(double minX, double maxX, double minZ, double maxZ) {
    public static OsrsObjectVoxelBounds from(long[] voxels, int horizontalScale) {
        // With no voxels the minimums stay at positive infinity and the maximums at negative
        // infinity, which intersectsChunk treats as overlapping nothing.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (long packed : voxels) {
            // The low 12 bits hold x and the next 12 hold z, each offset by 2048, giving -2048 to
            // 2047. Adding 0.5 takes the voxel center, and subtracting half the scale recenters.
            // For example, raw 2048 with scale 4 gives 0 + 0.5 - 2 = -1.5.
            double x = (int) (packed & 0xFFFL) - 2048 + 0.5 - horizontalScale / 2.0;
            double z = (int) ((packed >>> 12) & 0xFFFL) - 2048 + 0.5 - horizontalScale / 2.0;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        return new OsrsObjectVoxelBounds(minX, maxX, minZ, maxZ);
    }

    /**
     * Conservative test whether the footprint, rotated by the given orientation and widened by
     * the padding, could overlap the chunk.
     */
    public boolean intersectsChunk(int chunkX, int chunkZ, double originX, double originZ,
                                   int orientation, int padding) {
        if (minX > maxX || minZ > maxZ) {
            return false;
        }

        double rotatedMinX;
        double rotatedMaxX;
        double rotatedMinZ;
        double rotatedMaxZ;
        // Only the low two bits of orientation count, so 5 acts as 1. Each case maps the box
        // through a quarter turn; case 1 sends (x, z) to (-z, x), so the new X range is minus the
        // old Z range.
        switch (orientation & 3) {
            case 1 -> {
                rotatedMinX = -maxZ;
                rotatedMaxX = -minZ;
                rotatedMinZ = minX;
                rotatedMaxZ = maxX;
            }
            case 2 -> {
                rotatedMinX = -maxX;
                rotatedMaxX = -minX;
                rotatedMinZ = -maxZ;
                rotatedMaxZ = -minZ;
            }
            case 3 -> {
                rotatedMinX = minZ;
                rotatedMaxX = maxZ;
                rotatedMinZ = -maxX;
                rotatedMaxZ = -minX;
            }
            default -> {
                rotatedMinX = minX;
                rotatedMaxX = maxX;
                rotatedMinZ = minZ;
                rotatedMaxZ = maxZ;
            }
        }

        // A chunk spans blocks chunkMin to chunkMin + 15. Bounds are floored to block coordinates
        // and widened by padding on both sides; long avoids overflow when multiplying. For
        // example, in chunk 0 a rotated max X of -0.5 at origin 0 floors to -1, and padding 1
        // brings it to 0, so it overlaps.
        long chunkMinX = chunkX * 16L;
        long chunkMinZ = chunkZ * 16L;
        return Math.floor(originX + rotatedMaxX) + padding >= chunkMinX
                && Math.floor(originX + rotatedMinX) - padding <= chunkMinX + 15
                && Math.floor(originZ + rotatedMaxZ) + padding >= chunkMinZ
                && Math.floor(originZ + rotatedMinZ) - padding <= chunkMinZ + 15;
    }
}
