// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: a 16x16 column position with real math.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Packs x into the low 32 bits and z into the high 32 bits of a long. A block's chunk comes from
 * an arithmetic shift right by 4, so block x -1 lies in chunk -1.
 */
public class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);
    public final int x, z;
    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }
    public long toLong() { return asLong(x, z); }
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }
    public int getMiddleBlockX() { return getBlockX(8); }
    public int getMiddleBlockZ() { return getBlockZ(8); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return getBlockX(15); }
    public int getMaxBlockZ() { return getBlockZ(15); }
    public int getBlockX(int dx) { return getMinBlockX() + dx; }
    public int getBlockZ(int dz) { return getMinBlockZ() + dz; }
    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public int distanceSquared(ChunkPos o) { int dx = x - o.x, dz = z - o.z; return dx * dx + dz * dz; }
    public int distanceSquared(long packed) { return distanceSquared(new ChunkPos(packed)); }
    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    @Override public int hashCode() { return 1664525 * x + 1013904223 ^ 1664525 * (z ^ -559038737) + 1013904223; }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
