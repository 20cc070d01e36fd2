/*
 * Chooses where a 3x3 standing pad can go on a dock. Each floor block's upper neighbour is a
 * candidate centre, kept only if the whole pad stays inside the given chunk and isSafe accepts all
 * nine columns. Among the survivors the one horizontally nearest the anchor wins, with lowest Y,
 * then X, then Z breaking ties, and null means no spot was found.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Comparator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

final class OsrsDockSharestonePlacement {
    private OsrsDockSharestonePlacement() {}

    static BlockPos find(
            BlockGetter level,
            ChunkPos chunk,
            BlockPos anchor,
            Set<BlockPos> floors,
            BlockPos protectedNauticus) {
        return floors.stream()
                .map(BlockPos::above)
                .filter(candidate -> new ChunkPos(candidate.offset(-1, 0, -1)).equals(chunk)
                        && new ChunkPos(candidate.offset(1, 0, 1)).equals(chunk))
                .filter(candidate -> isSafe(level, candidate, floors, protectedNauticus))
                .min(Comparator.comparingDouble((BlockPos candidate) -> {
                    // Distance ignores height: anchor (2, 70, 7) and candidate (5, 64, 3) give 9 +
                    // 16 = 25.
                    double dx = candidate.getX() - anchor.getX();
                    double dz = candidate.getZ() - anchor.getZ();
                    return dx * dx + dz * dz;
                }).thenComparingInt(Vec3i::getY)
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .orElse(null);
    }

    static boolean isSafe(
            BlockGetter level, BlockPos lower, Set<BlockPos> floors, BlockPos protectedNauticus) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos feet = lower.offset(dx, 0, dz);
                BlockPos floor = feet.below();
                // Every pad column needs a listed floor block with a sturdy top and no fluid; one
                // failing column rejects the whole centre.
                if (!floors.contains(floor)
                        || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                        || !level.getFluidState(floor).isEmpty()) {
                    return false;
                }
                for (int dy = 0; dy < 2; dy++) {
                    BlockPos space = feet.above(dy);
                    // The protected nauticus cell and the one above it are exempt from the
                    // clearance test, so a pad may overlap them.
                    if (protectedNauticus != null
                            && (space.equals(protectedNauticus)
                                    || space.equals(protectedNauticus.above()))) {
                        continue;
                    }
                    BlockState state = level.getBlockState(space);
                    if ((!state.isAir() && !state.canBeReplaced())
                            || !state.getCollisionShape(level, space).isEmpty()
                            || !level.getFluidState(space).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
