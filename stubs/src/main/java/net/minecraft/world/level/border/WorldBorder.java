// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: a square border around a centre (kept, never shrinks).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final WorldBorder DEFAULT = new WorldBorder();
    private double centerX, centerZ, size = 5.9999968E7;
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ()); }
    public boolean isWithinBounds(AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }
    public double getSize() { return size; }
    /**
     * Sets the size only; no border listeners are told, unlike Minecraft.
     */
    public void setSize(double s) { size = s; }
}
