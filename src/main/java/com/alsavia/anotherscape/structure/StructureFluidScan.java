/*
 * Walks every position of a bounding box in budgeted slices, passing each one to a reader. It adds
 * each reported block to the count already captured by the connected scan. The cursor persists
 * between advance calls, so successive ticks resume where the last stopped. The constructor and
 * advance enforce the size limits with "too_large".
 */
package com.alsavia.anotherscape.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class StructureFluidScan {
    private final BlockPos minimum;
    private final int width, length, volume;
    private int cursor, blocks;

    public StructureFluidScan(BlockPos minimum, BlockPos maximum, int capturedBlocks) {
        this.minimum = minimum.immutable();
        width = maximum.getX() - minimum.getX() + 1;
        int height = maximum.getY() - minimum.getY() + 1;
        length = maximum.getZ() - minimum.getZ() + 1;
        // The long product avoids int overflow. Each axis is at most 1024, and the volume is
        // capped at 16,000,000, so the volume fits in an int.
        if (width <= 0 || height <= 0 || length <= 0 || width > 1024 || height > 1024
                || length > 1024 || (long) width * height * length > 16_000_000L) {
            throw new IllegalStateException("too_large");
        }
        volume = width * height * length;
        blocks = capturedBlocks;
    }

    public static boolean isFluid(BlockState state) {
        return state.getBlock() instanceof LiquidBlock;
    }

    public void advance(ConnectedStructureScan.Reader reader, int maxPositions, long deadline) {
        for (int count = 0; count < maxPositions && cursor < volume && System.nanoTime() < deadline; count++) {
            // The cursor runs x fastest, then z, then y. For example, with width 3 and length 4,
            // cursor 17 gives x = 2, y = 17 / 12 = 1 and z = (17 / 3) % 4 = 1.
            BlockPos position = minimum.offset(
                    cursor % width,
                    cursor / (width * length),
                    (cursor / width) % length);
            ConnectedStructureScan.Visit visit = reader.visit(position);
            if (visit == ConnectedStructureScan.Visit.WAIT) {
                // Returns without moving the cursor, so the same position is retried on the next
                // call.
                return;
            }
            cursor++;
            // The limit applies to the combined total of connected-scan blocks plus fluids found
            // here.
            if (visit == ConnectedStructureScan.Visit.BLOCK && ++blocks > 2_000_000) {
                throw new IllegalStateException("too_large");
            }
        }
    }

    public boolean complete() {
        return cursor == volume;
    }

    public int blockCount() {
        return blocks;
    }
}
