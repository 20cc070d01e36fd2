package com.alsavia.anotherscape.random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Where a random-event NPC may appear. The caller then checks the NPC's own box for collisions
 * and liquid, so this only rules on the ground and the two cells the NPC stands in.
 */
final class RandomEventSpawnRules {
    private RandomEventSpawnRules() {
    }

    static boolean canStandAt(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        // The ground needs a full top face, so an NPC never appears on a fence, a rail or a lone
        // slab edge, and no fluid may fill the ground, feet or head cell.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && level.getFluidState(below).isEmpty()
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(feet.above()).isEmpty()
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
    }
}
