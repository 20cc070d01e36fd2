package com.alsavia.anotherscape.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The eternal brazier fitting. Each tick it melts ice in a 15x15 square (7 blocks each way) around
 * its boat: ice at or below the hull becomes water to sail on, ice above it becomes air so the deck
 * is not flooded. While such a boat floats nearby, the sea around it does not refreeze.
 */
public final class SailingBrazier {
    private static final int RADIUS = 7;
    /** Ice one block below the hull up to four blocks above it is melted. */
    private static final int BELOW = 1;
    private static final int ABOVE = 4;

    private SailingBrazier() {
    }

    public static void tick(SailingBoatEntity boat) {
        if (!(boat.level() instanceof ServerLevel level) || !boat.has(SailingFacility.BRAZIER)) {
            return;
        }
        BlockPos center = boat.blockPosition();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dy = -BELOW; dy <= ABOVE; dy++) {
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (isIce(level.getBlockState(pos))) {
                        level.setBlock(pos, (dy <= 0 ? Blocks.WATER : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /** Whether a live boat with a brazier is close enough to keep this block from freezing. */
    public static boolean isHeated(ServerLevel level, BlockPos pos) {
        AABB reach = new AABB(pos).inflate(RADIUS, ABOVE, RADIUS);
        return !level.getEntitiesOfClass(SailingBoatEntity.class, reach,
                boat -> boat.isAlive() && boat.has(SailingFacility.BRAZIER)).isEmpty();
    }

    private static boolean isIce(BlockState state) {
        return state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE) || state.is(Blocks.FROSTED_ICE);
    }
}
