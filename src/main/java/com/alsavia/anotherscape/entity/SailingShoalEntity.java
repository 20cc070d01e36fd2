/*
 * Marks a shoal as an entity that nothing collides with and players cannot target. Its only state
 * is an integer object id, kept in synced entity data so clients see it, and saved under
 * ShoalObject.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Non-colliding shoal marker that syncs and saves its selected object id. */
public final class SailingShoalEntity extends Entity {
    private static final EntityDataAccessor<Integer> OBJECT = SynchedEntityData.defineId(
        SailingShoalEntity.class, EntityDataSerializers.INT);

    public SailingShoalEntity(EntityType<? extends SailingShoalEntity> type, Level level) {
        super(type, level);
        // noPhysics lets the marker sit in blocks without collision handling during movement.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Default id used until the setter or loaded save data replaces it.
        builder.define(OBJECT, 59734);
    }

    public int objectId() {
        return this.entityData.get(OBJECT);
    }

    public void objectId(int objectId) {
        this.entityData.set(OBJECT, objectId);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A save without the key reads as 0 through CompoundTag.getInt, which replaces the
        // default.
        objectId(tag.getInt("ShoalObject"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("ShoalObject", objectId());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }
}
