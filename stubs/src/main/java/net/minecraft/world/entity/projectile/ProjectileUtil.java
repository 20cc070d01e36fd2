// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: finds the nearest entity whose box a segment crosses, and what a projectile's next move hits first.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}
    @Nullable public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null; Vec3 location = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> clip = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0.0) { hit = entity; location = clip.orElse(start); best = 0.0; }
            } else if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                // Minecraft's ProjectileUtil handles an entity that shares the shooter's root
                // vehicle separately here; this stub has no such check.
                if (d < best || best == 0.0 && hit == null) { hit = entity; location = clip.get(); best = d; }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, location);
    }
    @Nullable public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, start, end, box, filter, 0.3F);
    }
    // The first block on the way from the projectile's position by its motion, or an entity before it (a miss if neither).
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement(), start = projectile.position();
        Vec3 end = start.add(motion);
        HitResult hit = projectile.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(projectile.level(), projectile, start, end, projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }
    @Nullable public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            AABB bounds = entity.getBoundingBox().inflate(inflate);
            Optional<Vec3> clip = bounds.clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) { hit = entity; best = d; }
            }
        }
        return hit == null ? null : new EntityHitResult(hit);
    }
}
