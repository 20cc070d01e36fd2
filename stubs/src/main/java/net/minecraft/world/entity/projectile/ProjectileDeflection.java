// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileDeflection: how a projectile is turned away.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {};
    /**
     * Sets motion only, unlike Minecraft's REVERSE, which also turns the yaw.
     */
    ProjectileDeflection REVERSE = (projectile, entity, random) -> projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5));
    void deflect(Projectile projectile, @Nullable Entity entity, net.minecraft.util.RandomSource random);
}
