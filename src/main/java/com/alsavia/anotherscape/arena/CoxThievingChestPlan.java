package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The thieving room's chests, as source tiles of room 7. The list order gives each chest its bit
 * in the party's thieving progress, and the tests rely on that order.
 */
final class CoxThievingChestPlan {
    private static final int STAGE = 7;
    private static final int SCALE = 3;
    private static final List<Tile> CHESTS = List.of(
            new Tile(3312, 5382),
            new Tile(3312, 5388),
            new Tile(3312, 5390),
            new Tile(3312, 5394),
            new Tile(3314, 5392));

    private CoxThievingChestPlan() {
    }

    static List<Tile> chests() {
        return CHESTS;
    }

    /**
     * Every block of a chest's 3 x 3 target tile counts, at any height, since the chest model
     * stands several blocks tall. Returns -1 outside the room or off every chest.
     */
    static int indexAt(BlockPos position) {
        Tile tile = tileAt(position);
        return tile == null ? -1 : CHESTS.indexOf(tile);
    }

    /** The room 7 source tile under a target block, or null outside the room. */
    static Tile tileAt(BlockPos position) {
        CoxRaidLayout.Room room = CoxRaidLayout.room(STAGE);
        if (!room.containsTarget(position)) {
            return null;
        }
        // floorDiv maps all three blocks of a target tile to the same tile index.
        int tileX = Math.floorDiv(position.getX() - room.targetMinX(), SCALE);
        int tileZ = Math.floorDiv(position.getZ() - room.targetMinZ(), SCALE);
        return new Tile(room.sourceTileX(tileX, tileZ), room.sourceTileY(tileX, tileZ));
    }

    record Tile(int x, int y) {}
}
