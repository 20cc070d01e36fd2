/*
 * Holds a motionless, invulnerable, non-pickable entity in place and discards it on the server
 * once its tick count reaches its lifetime. The lifetime defaults to 96 ticks and is stored under
 * the Lifetime tag. Both setLifetimeTicks and loading clamp it to at least 1.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;

/** Temporary, stationary Xarpus exhumation entity that removes itself after its lifetime. */
public final class XarpusExhumedEntity extends Entity {
    public static final int CACHE_OBJECT_ID = 32_743;
    public static final int CACHE_LOCATION_TYPE = 22;

    private int lifetimeTicks = 96;

    public XarpusExhumedEntity(EntityType<? extends XarpusExhumedEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    public void setLifetimeTicks(int lifetimeTicks) {
        this.lifetimeTicks = Math.max(1, lifetimeTicks);
    }

    @Override
    public void tick() {
        super.tick();
        // Zeroing velocity on every tick keeps the entity fixed whatever pushed it.
        this.setDeltaMovement(0.0, 0.0, 0.0);
        // tickCount is the entity's own age. With the default 96 it is removed once its age
        // reaches 96, and a lifetime set below the current age removes it on the next server tick.
        if (!this.level().isClientSide() && this.tickCount >= this.lifetimeTicks) this.discard();
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing tag reads as 0 and becomes 1, so such an entity is removed once its tick count
        // reaches 1.
        this.lifetimeTicks = Math.max(1, tag.getInt("Lifetime"));
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Lifetime", this.lifetimeTicks);
    }

    @Override public boolean isPickable() { return false; }

    @Override public boolean isPushable() { return false; }

    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
}
