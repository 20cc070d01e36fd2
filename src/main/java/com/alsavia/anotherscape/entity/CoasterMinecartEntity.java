/*
 * A minecart that stays still on the server. Each server tick runs only the base entity tick and
 * then zeroes motion and fall distance, while pushes, activator rails and passenger control are
 * disabled. A synced lock flag hides the cart and refuses passengers. An unsynced transferring
 * flag is stored for callers and not read by this class.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Minecart mount that the server holds still; only players may ride it.
 *
 * <p>While locked, the cart is invisible and accepts no passengers.</p>
 */
public final class CoasterMinecartEntity extends Minecart {
	/**
	 * Synced to clients so the isInvisible override hides the cart there too.
	 */
	private static final EntityDataAccessor<Boolean> LOCKED = SynchedEntityData.defineId(
			CoasterMinecartEntity.class, EntityDataSerializers.BOOLEAN);

	private boolean transferring;

	public CoasterMinecartEntity(EntityType<?> entityType, Level level) {
		super((EntityType<? extends Minecart>) entityType, level);
		// With no gravity and invulnerability, the cart neither falls nor breaks.
		setNoGravity(true);
		setInvulnerable(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(LOCKED, false);
	}

	public boolean locked() {
		return entityData.get(LOCKED);
	}

	public void setLocked(boolean locked) {
		entityData.set(LOCKED, locked);
	}

	public boolean transferring() {
		return transferring;
	}

	public void setTransferring(boolean transferring) {
		this.transferring = transferring;
	}

	@Override
	public boolean isInvisible() {
		return locked() || super.isInvisible();
	}

	@Override
	public void tick() {
		if (level().isClientSide) {
			super.tick();
			return;
		}
		// baseTick skips the rail movement that the minecart's own tick performs, while clients
		// still run the full tick.
		baseTick();
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0.0F;
	}

	public LivingEntity getControllingPassenger() {
		// Returns null so no rider can steer the cart.
		return null;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Only players can board, and only while the cart is unlocked.
		return passenger instanceof Player && !locked() && super.canAddPassenger(passenger);
	}

	public boolean isPushable() {
		return false;
	}

	public void push(Entity entity) {
	}

	public void push(double x, double y, double z) {
	}

	/** Ignores activator rails. */
	public void activateMinecart(int x, int y, int z, boolean powered) {
	}
}
