// Stand-in for Minecraft's net.minecraft.world.level.Explosion: an explosion's place and settings (nothing is destroyed or damaged).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final java.util.List<net.minecraft.core.BlockPos> toBlow = new java.util.ArrayList<>();
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = blockInteraction;
    }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public java.util.List<net.minecraft.core.BlockPos> getToBlow() { return toBlow; }
    public net.minecraft.world.entity.LivingEntity getIndirectSourceEntity() { return source instanceof net.minecraft.world.entity.LivingEntity l ? l : null; }
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
