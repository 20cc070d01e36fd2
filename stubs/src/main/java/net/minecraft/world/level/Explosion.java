// Stand-in for Minecraft's net.minecraft.world.level.Explosion: an explosion's place and settings, the blocks it breaks and the entities it hurts.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius,
            boolean fire, BlockInteraction blockInteraction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = blockInteraction;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, getIndirectSourceEntity());
        this.damageCalculator = damageCalculator != null ? damageCalculator : new ExplosionDamageCalculator();
    }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public java.util.List<net.minecraft.core.BlockPos> getToBlow() { return toBlow; }
    public LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity l ? l : source instanceof Projectile p && p.getOwner() instanceof LivingEntity owner ? owner : null;
    }
    // The blast: the blocks in the radius that it breaks (none with KEEP); the entities within twice the radius; NeoForge's Detonate, whose
    // handlers may take some of either out; then each entity left is hurt by its distance and exposure, as the host's formula does, and pushed
    // away, and each block left is removed.
    public void explode() {
        if (blockInteraction != BlockInteraction.KEEP) {
            int reach = Mth.ceil(radius);
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(x - reach, y - reach, z - reach), BlockPos.containing(x + reach, y + reach, z + reach))) {
                if (!level.getBlockState(pos).isAir() && reaches(pos)) toBlow.add(pos.immutable());
            }
        }
        float diameter = radius * 2.0F;
        List<Entity> entities = level.getEntities(source, new AABB(x - diameter - 1, y - diameter - 1, z - diameter - 1, x + diameter + 1, y + diameter + 1, z + diameter + 1));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.distanceToSqr(center())) / diameter;
            Vec3 away = new Vec3(entity.getX() - x, entity.getEyeY() - y, entity.getZ() - z);
            if (distance > 1.0 || away.lengthSqr() == 0.0) continue;
            double impact = (1.0 - distance) * getSeenPercent(center(), entity);
            if (damageCalculator.shouldDamageEntity(this, entity)) entity.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0));
            entity.setDeltaMovement(entity.getDeltaMovement().add(away.normalize().scale(impact * damageCalculator.getKnockbackMultiplier(entity))));
        }
        for (BlockPos pos : toBlow) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
    // Whether the blast breaks the block: on the way from the centre, its strength (a random 0.7 to 1.3 times the radius) loses 0.225 every 0.3 of
    // a block and (resistance + 0.3) * 0.3 at each step in a block, the block's own included; a solid block it reaches with strength left breaks.
    private boolean reaches(BlockPos pos) {
        float strength = radius * (0.7F + level.random.nextFloat() * 0.6F);
        Vec3 step = Vec3.atCenterOf(pos).subtract(center()).normalize().scale(0.3);
        for (Vec3 at = center(); strength > 0.0F; at = at.add(step), strength -= 0.225F) {
            BlockState state = level.getBlockState(BlockPos.containing(at));
            if (!state.isAir()) strength -= (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F;
            if (BlockPos.containing(at).equals(pos)) return strength > 0.0F && !state.liquid();
        }
        return false;
    }
    // The share of points spread over the entity's box (about two a block along each side) whose line to the centre meets no block.
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double stepX = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0), stepY = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0), stepZ = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        int seen = 0, all = 0;
        for (double a = 0.0; a <= 1.0; a += stepX) for (double b = 0.0; b <= 1.0; b += stepY) for (double c = 0.0; c <= 1.0; c += stepZ) {
            Vec3 point = new Vec3(Mth.lerp(a, box.minX, box.maxX), Mth.lerp(b, box.minY, box.maxY), Mth.lerp(c, box.minZ, box.maxZ));
            if (entity.level().clip(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) seen++;
            all++;
        }
        return all == 0 ? 0.0F : (float) seen / all;
    }
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
