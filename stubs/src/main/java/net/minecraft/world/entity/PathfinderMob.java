// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: a mob that rates walk targets.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    public float getWalkTargetValue(BlockPos pos, LevelReader level) { return 0.0F; }
    public float getWalkTargetValue(BlockPos pos) { return getWalkTargetValue(pos, level()); }
}
