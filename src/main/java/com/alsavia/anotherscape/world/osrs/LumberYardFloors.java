/*
 * Finds the walkable top of upper-floor objects in one fixed lumber yard region by reading each
 * nearby floor object's voxel geometry. topAtBlock filters by plane and area, unpacks and rotates
 * each voxel into world blocks, and keeps those landing on the queried block. It then takes the
 * highest top among voxels whose collision footprint spans the block centre. NaN means no such
 * voxel exists.
 */
package com.alsavia.anotherscape.world.osrs;

import net.minecraft.world.level.ChunkPos;

/** Upper lumber yard floor objects and the walkable top reconstructed from their collision footprint. */
final class LumberYardFloors {
    static final int REGION_X = 51;
    static final int REGION_Y = 54;

    /**
     * The two tables pair into ten quarter-block intervals [min, max] over 0..4; a collision bound
     * digit picks one interval, for example digit 2 picks [0, 3].
     */
    private static final int[] INTERVAL_MIN = {0, 0, 0, 0, 1, 1, 1, 2, 2, 3};
    private static final int[] INTERVAL_MAX = {1, 2, 3, 4, 2, 3, 4, 3, 4, 4};

    private LumberYardFloors() {
    }

    static boolean isFloor(OsrsMapData.MapLocation location) {
        return location.plane() >= 1
                && location.plane() <= 2
                && location.type() == 22
                && location.objectId() >= 521
                && location.objectId() <= 524;
    }

    /**
     * Bounding box of the yard's floor tiles in Minecraft blocks, padded on each side; Z is
     * compared against inverted y, so tile 57 bounds the low Z side.
     */
    static boolean contains(ChunkPos chunk) {
        return chunk.getMaxBlockX() >= OsrsMapData.minecraftX(51 * 64 + 35) - 1
                && chunk.getMinBlockX() <= OsrsMapData.minecraftX(51 * 64 + 48) + 3
                && chunk.getMaxBlockZ() >= OsrsMapData.minecraftZ(54 * 64 + 57) - 1
                && chunk.getMinBlockZ() <= OsrsMapData.minecraftZ(54 * 64 + 36) + 3;
    }

    static double topAtBlock(OsrsMapData data, int plane, int minecraftX, int minecraftZ) {
        if (plane < 1 || plane > 2
                || !contains(new ChunkPos(
                Math.floorDiv(minecraftX, 16),
                Math.floorDiv(minecraftZ, 16)))) {
            return Double.NaN;
        }
        OsrsMapData.RegionData region = data.region(REGION_X, REGION_Y).orElse(null);
        if (region == null) {
            return Double.NaN;
        }

        double top = Double.NEGATIVE_INFINITY;
        int osrsX = OsrsMapData.osrsX(minecraftX);
        int osrsY = OsrsMapData.osrsY(minecraftZ);
        for (OsrsMapData.MapLocation location : region.locations()) {
            if (!isFloor(location) || location.plane() != plane) {
                continue;
            }
            int x = REGION_X * 64 + location.localX();
            int y = REGION_Y * 64 + location.localY();
            // Only objects within one tile on each axis can cover the queried block, so the rest
            // are skipped before the voxel work.
            if (Math.abs(x - osrsX) > 1 || Math.abs(y - osrsY) > 1) {
                continue;
            }
            OsrsMapData.ObjectGeometry geometry =
                    data.object(location.objectId()).geometryFor(location.type());
            if (geometry == null) {
                continue;
            }
            int baseY = OsrsMapChunkMaterializer.objectBaseY(data, plane, x, y, 1, 1);
            double originX = OsrsMapData.minecraftX(x) + 1.5;
            double originZ = OsrsMapData.minecraftZ(y) + 1.5;
            for (int index = 0; index < geometry.voxels().length; index++) {
                long voxel = geometry.voxels()[index];
                // Each voxel packs 12-bit X and Z fields offset by 2048 and a 10-bit Y field
                // offset by 512; X and Z get an extra -1.0 so they are measured from the 1.5-block
                // origin.
                double localX = (int) (voxel & 0xFFF) - 2048 - 1.0;
                double localZ = (int) ((voxel >>> 12) & 0xFFF) - 2048 - 1.0;
                int localY = (int) ((voxel >>> 24) & 0x3FF) - 512;
                // Rotates by quarter turns; for example, rotation 1 maps local (x, z) to (-z, x).
                int rotation = location.orientation() & 3;
                double rotatedX = switch (rotation) {
                    case 1 -> -localZ;
                    case 2 -> -localX;
                    case 3 -> localZ;
                    default -> localX;
                };
                double rotatedZ = switch (rotation) {
                    case 1 -> localX;
                    case 2 -> -localZ;
                    case 3 -> -localX;
                    default -> localZ;
                };
                // Skips voxels that do not land on the queried block after rotation.
                if ((int) Math.floor(originX + rotatedX) != minecraftX
                        || (int) Math.floor(originZ + rotatedZ) != minecraftZ) {
                    continue;
                }
                int bounds = OsrsMapChunkMaterializer.rotateCollisionBounds(
                        geometry.collisionBounds()[index], rotation);
                // The decimal digits of the bounds hold one interval index per axis: ones for X,
                // tens for height, hundreds for Z.
                int bx = bounds % 10;
                int bz = bounds / 100 % 10;
                // Only voxels whose footprint spans the block centre count as walkable.
                if (INTERVAL_MIN[bx] < 2
                        && INTERVAL_MAX[bx] > 2
                        && INTERVAL_MIN[bz] < 2
                        && INTERVAL_MAX[bz] > 2) {
                    // The top is the base height plus the voxel row plus the interval's upper
                    // quarter; for example, bounds 242 has height index 4, whose max of 2 adds
                    // 0.5.
                    top = Math.max(top, baseY + localY + INTERVAL_MAX[bounds / 10 % 10] / 4.0);
                }
            }
        }
        return Double.isFinite(top) ? top : Double.NaN;
    }
}
