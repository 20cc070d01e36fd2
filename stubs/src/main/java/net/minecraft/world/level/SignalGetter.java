// Stand-in for Minecraft's net.minecraft.world.level.SignalGetter: redstone signal queries (always unpowered).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface SignalGetter extends BlockGetter {
    default boolean hasNeighborSignal(BlockPos pos) { return false; }
    default int getBestNeighborSignal(BlockPos pos) { return 0; }
}
