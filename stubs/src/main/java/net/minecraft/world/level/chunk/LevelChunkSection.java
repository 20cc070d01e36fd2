// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: a 16-high slice of a chunk, here a view over its level.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int minY;
    LevelChunkSection(ChunkAccess chunk, int minY) { this.chunk = chunk; this.minY = minY; }
    private BlockPos at(int x, int y, int z) { return new BlockPos(chunk.getPos().getMinBlockX() + x, minY + y, chunk.getPos().getMinBlockZ() + z); }
    public BlockState getBlockState(int x, int y, int z) { return chunk.getBlockState(at(x, y, z)); }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return chunk.setBlockState(at(x, y, z), state, false); }
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) { return setBlockState(x, y, z, state); }
    /**
     * Always true; Minecraft can answer false when nothing in the section's palette matches.
     */
    public boolean maybeHas(Predicate<BlockState> p) { return true; }
}
