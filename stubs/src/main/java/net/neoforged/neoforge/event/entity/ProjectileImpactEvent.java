// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.ProjectileImpactEvent: a projectile about to hit something.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends Event implements ICancellableEvent {
    private final Projectile projectile;
    private final HitResult ray;
    public ProjectileImpactEvent(Projectile projectile, HitResult ray) { this.projectile = projectile; this.ray = ray; }
    public Projectile getProjectile() { return projectile; }
    public HitResult getRayTraceResult() { return ray; }
}
