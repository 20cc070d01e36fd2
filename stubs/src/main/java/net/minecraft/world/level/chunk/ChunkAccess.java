// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a 16x16 column, here a view over its level's stored blocks.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    public net.neoforged.neoforge.common.world.AuxiliaryLightManager getAuxLightManager(ChunkPos pos) { return net.neoforged.neoforge.common.world.AuxiliaryLightManager.NONE; }
    protected final Level level;
    protected final ChunkPos chunkPos;
    private boolean unsaved;
    protected ChunkAccess(Level level, ChunkPos pos) { this.level = level; this.chunkPos = pos; }
    public ChunkPos getPos() { return chunkPos; }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    /**
     * Writes through the level with flags 0 and ignores moved; the old state is returned even when
     * nothing changes, whereas Minecraft's LevelChunk then returns null.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) { BlockState old = level.getBlockState(pos); level.setBlock(pos, state, 0); unsaved = true; return old; }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    public void setBlockEntity(BlockEntity be) { level.setBlockEntity(be); }
    public void removeBlockEntity(BlockPos pos) { level.removeBlockEntity(pos); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { Map<BlockPos, BlockEntity> m = new HashMap<>(); for (BlockEntity be : level.blockEntitiesIn(chunkPos)) m.put(be.getBlockPos(), be); return m; }
    public void setUnsaved(boolean u) { unsaved = u; }
    public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z) - 1; }
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return level.getBiome(new BlockPos(x << 2, y << 2, z << 2)); }
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler) {
        int qx = chunkPos.getMinBlockX() >> 2, qz = chunkPos.getMinBlockZ() >> 2;
        for (int y = getMinBuildHeight() >> 2; y < getMaxBuildHeight() >> 2; y++) for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++)
            level.setNoiseBiome(qx + x, y, qz + z, resolver.getNoiseBiome(qx + x, y, qz + z, sampler));
    }
    /**
     * Builds new section views on every call instead of returning stored sections as Minecraft
     * does.
     */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] s = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < s.length; i++) s[i] = new LevelChunkSection(this, getMinBuildHeight() + i * 16);
        return s;
    }
}
