// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: a level's time, spawn and weather, kept in fields.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/**
 * A plain class, unlike Minecraft's interface; nothing sets raining, so isRaining gives false.
 */
public class ServerLevelData {
    private long gameTime, dayTime;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;
    private boolean raining;
    public long getGameTime() { return gameTime; }
    public void setGameTime(long t) { gameTime = t; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
    public BlockPos getSpawnPos() { return spawnPos; }
    public float getSpawnAngle() { return spawnAngle; }
    public void setSpawn(BlockPos pos, float angle) { spawnPos = pos.immutable(); spawnAngle = angle; }
    public boolean isRaining() { return raining; }
}
