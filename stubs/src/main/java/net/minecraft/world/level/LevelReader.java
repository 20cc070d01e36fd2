// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: read access to a level (chunks always present).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter, SignalGetter {
    /**
     * Always null here; Minecraft returns the chunk.
     */
    default ChunkAccess getChunk(int x, int z) { return null; }
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status) { return getChunk(x, z); }
    default ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) { return getChunk(x, z); }
    default int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, getSkyDarken()); }
    default <T> net.minecraft.core.HolderLookup<T> holderLookup(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }
    /**
     * Every chunk counts as present here; Minecraft checks which are loaded.
     */
    default boolean hasChunk(int x, int z) { return true; }
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean hasChunkAt(int x, int z) { return true; }
    default boolean hasChunksAt(BlockPos a, BlockPos b) { return true; }
    default boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunkAt(pos); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean isWaterAt(BlockPos pos) { return getFluidState(pos).getType() == net.minecraft.world.level.material.Fluids.WATER; }
    default boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
            for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
        return false;
    }
    default int getSeaLevel() { return 63; }
    default int getSkyDarken() { return 0; }
    default int getHeight(Heightmap.Types type, int x, int z) {
        // Scans the column down from the build top instead of reading a stored heightmap; an empty
        // column gives the floor, -64 by default.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        return getMinBuildHeight();
    }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    /**
     * One rain biome everywhere.
     */
    default Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(Biome.DEFAULT); }
    default RegistryAccess registryAccess() { return null; }
    default boolean isClientSide() { return false; }
}
