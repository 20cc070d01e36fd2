// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: remembers where a mob was sent; no path finding.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Vec3 target;
    protected double speedModifier;
    private boolean canFloat;
    protected final net.minecraft.world.level.pathfinder.NodeEvaluator nodeEvaluator = new net.minecraft.world.level.pathfinder.NodeEvaluator();
    public net.minecraft.world.level.pathfinder.NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    protected PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }
    public boolean moveTo(double x, double y, double z, double speed) { this.target = new Vec3(x, y, z); this.speedModifier = speed; return true; }
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(x, y, z, speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public boolean moveTo(@Nullable Path path, double speed) { return false; }
    @Nullable public Path createPath(BlockPos pos, int accuracy) { return null; }
    @Nullable public Path createPath(Entity entity, int accuracy) { return null; }
    @Nullable public Path getPath() { return null; }
    @Nullable public BlockPos getTargetPos() { return target == null ? null : BlockPos.containing(target.x, target.y, target.z); }
    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public void stop() { target = null; }
    public void tick() {}
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public boolean canFloat() { return canFloat; }
    public boolean isStableDestination(BlockPos pos) { return !level.getBlockState(pos.below()).isAir(); }
    protected boolean hasValidPathType(PathType pathType) { return true; }
}
