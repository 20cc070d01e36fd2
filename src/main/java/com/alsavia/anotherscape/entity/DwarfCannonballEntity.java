/*
 * A thrown-item projectile whose damage and fire come from looking up its item's registry path in
 * CannonballRules each time they are needed. On the server it hurts the non-player living target
 * it hits, and gives a player owner Ranged experience equal to the health actually removed.
 * Incendiary rounds also set the target alight, and a puff of particles is sent before the ball is
 * removed on any hit.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillProgress;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Cannonball projectile fired by a Dwarf Cannon.
 *
 * <p>Impact damage comes from the carried item's {@link CannonballRules} profile. Incendiary rounds
 * trail flame particles and ignite their target.</p>
 */
public final class DwarfCannonballEntity extends ThrowableItemProjectile {
	/**
	 * One experience point per point of health removed, rounded to the nearest whole number.
	 */
	private static final float RANGED_XP_PER_DAMAGE = 1.0F;

	public DwarfCannonballEntity(EntityType<? extends DwarfCannonballEntity> entityType, Level level) {
		super(entityType, level);
	}

	public DwarfCannonballEntity(EntityType<? extends DwarfCannonballEntity> entityType,
			LivingEntity owner, Level level) {
		super(entityType, owner, level);
	}

	protected Item getDefaultItem() {
		// Fallback item when none has been set on the projectile.
		return OsrsGeneratedContent.STEEL_CANNONBALL.get();
	}

	protected double getDefaultGravity() {
		return 0.02D;
	}

	@Override
	public void tick() {
		super.tick();
		CannonballRules.Profile profile = ammunitionProfile();
		if (profile != null && profile.incendiary()
				&& level() instanceof ServerLevel serverLevel && tickCount % 2 == 0) {
			serverLevel.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), 2,
					0.04D, 0.04D, 0.04D, 0.005D);
		}
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		super.onHitEntity(result);
		if (level().isClientSide()) {
			return;
		}
		Entity owner = getOwner();
		CannonballRules.Profile profile = ammunitionProfile();

		// Players and the owner take no cannon damage, and an item path with no profile deals
		// none.
		if (result.getEntity() instanceof LivingEntity target && !(target instanceof Player)
				&& owner instanceof LivingEntity livingOwner && target != livingOwner && profile != null) {
			// Health is read before and after the hit so experience matches real damage: 18 damage
			// on a mob with 10 health left gives 10 XP, not 18.
			float healthBefore = target.getHealth();
			boolean damaged = target.hurt(damageSources().mobProjectile(this, livingOwner),
					profile.impactDamage());
			if (damaged && owner instanceof ServerPlayer player) {
				float damageDealt = Math.max(0.0F, healthBefore - target.getHealth());
				SkillProgress.addExperience(player, "ranged",
						Math.round(damageDealt * RANGED_XP_PER_DAMAGE));
			}
			// Fire is applied even when hurt returned false.
			if (profile.incendiary()) {
				target.igniteForSeconds(profile.burnSeconds());
			}
		}
	}

	@Override
	protected void onHit(HitResult result) {
		super.onHit(result);
		if (level() instanceof ServerLevel serverLevel) {
			CannonballRules.Profile profile = ammunitionProfile();
			serverLevel.sendParticles(profile != null && profile.incendiary()
							? ParticleTypes.FLAME : ParticleTypes.SMOKE,
					getX(), getY(), getZ(), 7, 0.15D, 0.15D, 0.15D, 0.02D);
		}
		// Removed on any hit, block or entity, after the particles are sent.
		discard();
	}

	private CannonballRules.Profile ammunitionProfile() {
		// Looked up from the current item on every call, so changing the item changes the rules.
		return CannonballRules.profile(BuiltInRegistries.ITEM.getKey(getItem().getItem()).getPath());
	}
}
