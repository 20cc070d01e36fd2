// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: no path finding; each tick the mob moves in a straight line toward where it was sent, by its movement speed times the speed asked, and is done on arrival; a path to an entity ends a block short of it.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import java.util.List;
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
    // A path to an entity ends next to it, as the host's path reaches within a block of it: a block short of it on the mob's side, or where the mob is when it is closer.
    public boolean moveTo(Entity entity, double speed) {
        Vec3 back = new Vec3(mob.getX() - entity.getX(), 0.0, mob.getZ() - entity.getZ());
        Vec3 end = entity.position().add(back.length() > 1.0 ? back.normalize() : back);
        return moveTo(end.x, end.y, end.z, speed);
    }
    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) { stop(); return false; }
        return moveTo(path.getTarget().getX() + 0.5, path.getTarget().getY(), path.getTarget().getZ() + 0.5, speed);
    }
    @Nullable public Path createPath(BlockPos pos, int accuracy) { return new Path(List.of(pos), pos, true); }
    @Nullable public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }
    @Nullable public Path getPath() { return null; }
    public boolean isDone() { return target == null; }
    public void stop() { target = null; }
    public void tick() {
        if (target == null) return;
        Vec3 toTarget = target.subtract(mob.position());
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double distance = toTarget.length();
        if (distance <= step) {
            mob.move(MoverType.SELF, toTarget);
            stop();
            return;
        }
        mob.setYRot((float) Math.toDegrees(Math.atan2(toTarget.z, toTarget.x)) - 90.0F);
        mob.move(MoverType.SELF, toTarget.scale(step / distance));
    }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public boolean canFloat() { return canFloat; }
    public boolean isStableDestination(BlockPos pos) { return !level.getBlockState(pos.below()).isAir(); }
    protected boolean hasValidPathType(PathType pathType) { return true; }
}
