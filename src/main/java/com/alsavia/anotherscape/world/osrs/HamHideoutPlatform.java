/*
 * Defines a small floor in the ham hideout made of a 5x2 platform (X 3163–3167, Y 9628–9629) and a
 * two-tile stair column at X 3165, Y 9626–9627. The isPlatform and isStair checks pick out the
 * plane-0 type-10 objects that form these tiles. Heights come from the plane-1 tile, and only when
 * that tile's settings bit 2 is set.
 */
package com.alsavia.anotherscape.world.osrs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class HamHideoutPlatform {
    static final int REGION_X = 49;
    static final int REGION_Y = 150;
    static final int FLOOR_PLANE = 1;
    static final int MIN_X = 3_163;
    static final int MAX_X = 3_167;
    static final int MIN_Y = 9_626;
    static final int MAX_Y = 9_629;

    private HamHideoutPlatform() {
    }

    static boolean isPlatformTile(int x, int y) {
        // Only the top two rows, 9628 and 9629, belong to the platform; the two rows below are
        // left to the stair.
        return x >= MIN_X && x <= MAX_X && y >= MAX_Y - 1 && y <= MAX_Y;
    }

    public static boolean isStairTile(int x, int y) {
        return x == 3_165 && y >= MIN_Y && y <= MIN_Y + 1;
    }

    public static boolean isClimbableStep(BlockPos pos) {
        // floor(-24.5) is -25, so the climbable step layers are Y -25 through -21, five blocks.
        int lowestStep = (int) Math.floor(-24.5D);
        int highestStep = -21;
        return isStairTile(OsrsMapData.osrsX(pos.getX()), OsrsMapData.osrsY(pos.getZ()))
                && pos.getY() >= lowestStep && pos.getY() <= highestStep;
    }

    static boolean containsTile(int x, int y) {
        return isPlatformTile(x, y) || isStairTile(x, y);
    }

    public static boolean isFloorTile(int plane, int x, int y) {
        return plane == FLOOR_PLANE && containsTile(x, y);
    }

    /**
     * The chunk's max Z maps to its min OSRS Y, because Z and OSRS Y run in opposite directions;
     * the return then checks that the two rectangles overlap.
     */
    static boolean contains(ChunkPos chunk) {
        int minX = OsrsMapData.osrsX(chunk.getMinBlockX());
        int maxX = OsrsMapData.osrsX(chunk.getMaxBlockX());
        int minY = OsrsMapData.osrsY(chunk.getMaxBlockZ());
        int maxY = OsrsMapData.osrsY(chunk.getMinBlockZ());
        return minX <= MAX_X && maxX >= MIN_X && minY <= MAX_Y && maxY >= MIN_Y;
    }

    /**
     * 3136 and 9600 are REGION_X*64 and REGION_Y*64, which turn local coordinates into world
     * tiles.
     */
    static boolean isPlatform(OsrsMapData.MapLocation location) {
        return location.plane() == 0 && location.type() == 10
                && (location.objectId() == 5_504 || location.objectId() == 5_505)
                && isPlatformTile(3_136 + location.localX(), 9_600 + location.localY());
    }

    static boolean isStair(OsrsMapData.MapLocation location) {
        return location.plane() == 0 && location.type() == 10 && location.objectId() == 5_506
                && 3_136 + location.localX() == 3_165 && 9_600 + location.localY() == 9_627;
    }

    /**
     * The caller asks about plane 0, but the height comes from the plane-1 floor tile; any tile
     * outside the platform or stair gives NaN.
     */
    static double topAt(OsrsMapData data, int plane, int x, int y) {
        if (plane == 0 && containsTile(x, y)) {
            return topAtBlock(data, OsrsMapData.minecraftCenterX(x),
                    OsrsMapData.minecraftCenterZ(y));
        }
        return Double.NaN;
    }

    static double topAtBlock(OsrsMapData data, int minecraftX, int minecraftZ) {
        int x = OsrsMapData.osrsX(minecraftX);
        int y = OsrsMapData.osrsY(minecraftZ);
        if (!containsTile(x, y)) {
            return Double.NaN;
        }

        OsrsMapData.Tile floor = data.tileAt(FLOOR_PLANE, x, y).orElse(null);
        // A missing plane-1 tile or a clear settings bit 2 yields NaN, meaning there is no floor.
        if (floor == null || (floor.settings() & 2) == 0) {
            return Double.NaN;
        }
        return OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
                data, FLOOR_PLANE, minecraftX, minecraftZ);
    }
}
