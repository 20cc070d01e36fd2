/*
 * Stationary, invulnerable, non-colliding rift gateway. Its theme, active flag and pulse countdown
 * live in synched entity data so clients can render them. pulse() starts a 16-tick countdown that
 * the server lowers each tick, and getPulse turns the remaining ticks into a 0 to 1 fraction for
 * drawing.
 */
package com.alsavia.anotherscape.rift;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

/** An immobile gateway prop. */
public final class PublicRiftPortalEntity extends Entity {
	public static final float WIDTH = 6.0F;
	public static final float HEIGHT = 7.0F;
	private static final int PULSE_DURATION = 16;
	/**
	 * Stored as the theme ordinal and read back through forRotation, so an out-of-range number
	 * wraps to a theme instead of failing.
	 */
	private static final EntityDataAccessor<Integer> DATA_THEME =
		SynchedEntityData.defineId(PublicRiftPortalEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
		SynchedEntityData.defineId(PublicRiftPortalEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> DATA_PULSE =
		SynchedEntityData.defineId(PublicRiftPortalEntity.class, EntityDataSerializers.INT);

	public PublicRiftPortalEntity(EntityType<? extends PublicRiftPortalEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setInvulnerable(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_THEME, PublicRiftEncounter.Theme.DEMONS.ordinal());
		builder.define(DATA_ACTIVE, false);
		builder.define(DATA_PULSE, 0);
	}

	public void setTheme(PublicRiftEncounter.Theme theme) {
		this.getEntityData().set(DATA_THEME, theme.ordinal());
	}

	public PublicRiftEncounter.Theme getTheme() {
		return PublicRiftEncounter.Theme.forRotation(this.getEntityData().get(DATA_THEME));
	}

	public void setActive(boolean active) {
		this.getEntityData().set(DATA_ACTIVE, active);
	}

	public boolean isActive() {
		return this.getEntityData().get(DATA_ACTIVE);
	}

	public void pulse() {
		this.getEntityData().set(DATA_PULSE, PULSE_DURATION);
	}

	public float getPulse(float partialTick) {
		// Interpolates between ticks: a pulse value of 8 at partial tick 0.5 gives 7.5 / 16, about
		// 0.47, clamped to 0..1.
		return Mth.clamp((this.getEntityData().get(DATA_PULSE) - partialTick) / PULSE_DURATION, 0.0F, 1.0F);
	}

	@Override
	public void tick() {
		// Velocity is cleared both before and after the base tick, so the portal does not drift.
		this.setDeltaMovement(Vec3.ZERO);
		super.tick();
		this.setDeltaMovement(Vec3.ZERO);
		// Only the server counts the pulse down, and the new value reaches clients through the
		// synched data.
		if (!this.level().isClientSide() && this.getEntityData().get(DATA_PULSE) > 0) {
			this.getEntityData().set(DATA_PULSE, this.getEntityData().get(DATA_PULSE) - 1);
		}
	}

	/**
	 * Nothing extra is saved or loaded, so the theme, active flag and pulse return to their
	 * defined defaults when the entity is loaded.
	 */
	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE;
	}

}
