// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot: a block state at a position in a level.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos.immutable(); this.state = state; }
    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
