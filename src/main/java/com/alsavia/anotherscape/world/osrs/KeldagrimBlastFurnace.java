package com.alsavia.anotherscape.world.osrs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Location checks for the Keldagrim Blast Furnace hall. */
public final class KeldagrimBlastFurnace {
    /** OSRS object id of the bar dispenser. */
    public static final int BAR_DISPENSER_OBJECT_ID = 9092;

    private KeldagrimBlastFurnace() {
    }

    /** The row of ramp tiles on plane 1 of the hall. */
    public static boolean isRampTile(int plane, int osrsX, int osrsY) {
        // Five tiles, x 1938 to 1942 inclusive, on the single row y 4967.
        return plane == 1 && osrsX >= 1938 && osrsX <= 1942 && osrsY == 4967;
    }

    public static boolean isActive(Level level, BlockPos pos) {
        // A null level gives false rather than throwing. Only the OSRS dimension counts.
        return level != null
                && level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && contains(pos);
    }

    public static boolean contains(BlockPos pos) {
        int x = OsrsMapData.osrsX(pos.getX());
        int y = OsrsMapData.osrsY(pos.getZ());
        // The bounds are inclusive: 23 by 19 tiles. Only blocks below height 50 count, so the same
        // columns higher up are outside the hall.
        return x >= 1935 && x <= 1957 && y >= 4956 && y <= 4974 && pos.getY() < 50;
    }
}
