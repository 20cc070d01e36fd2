// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: a level view around one chunk during generation (no generation runs here).
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    public WorldGenRegion(ServerLevel level, Object cache, Object generatingStep, ChunkAccess center) { this.level = level; this.center = center; }
    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    public ChunkAccess getCenter() { return center; }
    /**
     * Ignores status and required and asks the level, while Minecraft serves only the region's own
     * chunks.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) { return level.getChunk(x, z); }
}
