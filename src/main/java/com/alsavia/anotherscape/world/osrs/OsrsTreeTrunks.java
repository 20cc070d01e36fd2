/*
 * Keeps tree trunks two cells tall by copying a lower trunk state into the cell above with HALF
 * set to UPPER. The copy is made only when that cell is within build height and is air or
 * replaceable, so existing blocks are never overwritten. The Level overload places the copy with
 * flag 3, which sends block updates. The chunk overload writes straight into the chunk and returns
 * whether it placed anything. repair walks every section of a chunk, calls the chunk overload for
 * each lower trunk, and reports whether any upper half was added.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.block.OsrsResourceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsTreeTrunks {
    private OsrsTreeTrunks() {
    }

    public static void restoreUpper(Level level, BlockPos base) {
        BlockState lower = level.getBlockState(base);
        BlockPos upper = base.above();
        if (isBase(lower) && !level.isOutsideBuildHeight(upper) && canPlaceUpper(level.getBlockState(upper))) {
            level.setBlock(upper, lower.setValue(OsrsResourceBlock.HALF, DoubleBlockHalf.UPPER), 3);
        }
    }

    /**
     * Returns true only when an upper half was written, which lets repair report whether the chunk
     * changed.
     */
    public static boolean restoreUpper(ChunkAccess chunk, BlockPos base) {
        BlockState lower = chunk.getBlockState(base);
        BlockPos upper = base.above();
        if (isBase(lower) && !chunk.isOutsideBuildHeight(upper) && canPlaceUpper(chunk.getBlockState(upper))) {
            chunk.setBlockState(upper, lower.setValue(OsrsResourceBlock.HALF, DoubleBlockHalf.UPPER), false);
            return true;
        }
        return false;
    }

    public static boolean repair(ChunkAccess chunk) {
        boolean changed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        var sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            var section = sections[index];
            // Sections whose palette cannot hold a lower trunk are skipped without visiting their
            // 4096 cells.
            if (!section.maybeHas(OsrsTreeTrunks::isBase)) {
                continue;
            }
            // Section index maps to world height in steps of 16; with a minimum build height of
            // -64, section 5 starts at y = 16.
            int minimumY = chunk.getMinBuildHeight() + index * 16;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (!isBase(section.getBlockState(x, y, z))) {
                            continue;
                        }
                        // The mutable position is reused for every cell; restoreUpper derives a
                        // separate upper position from it with above().
                        pos.set(chunk.getPos().getMinBlockX() + x, minimumY + y, chunk.getPos().getMinBlockZ() + z);
                        // The OR keeps changed true once any upper half has been added.
                        changed |= restoreUpper(chunk, pos);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Only LOWER halves count as bases, so the UPPER copies that repair creates are never treated
     * as new bases and stacked again.
     */
    private static boolean isBase(BlockState state) {
        return OsrsResourceBlock.isTrunk(state)
                && state.getValue(OsrsResourceBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    private static boolean canPlaceUpper(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }
}
