/*
 * Spins a non-physical, invulnerable entity every tick and, on the server only, moves it toward
 * the centre of a target's bounding box. It deals magic damage on contact, with a cooldown between
 * hits. Target and owner are kept as UUIDs and resolved through the ServerLevel on each tick, so
 * they survive save and reload through the Target and Owner tags. The tornado is discarded as soon
 * as its owner cannot be resolved or is dead. If the target is lost and the owner is a Mob, the
 * tornado takes over the owner's current target.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Undamageable tornado that pursues its assigned target and disappears once its owner is gone. */
public final class VerzikTornadoEntity extends Entity {
    /**
     * The accessor is private and only defined here, so every tornado reports DEFAULT_MESH through
     * getMeshName.
     */
    private static final EntityDataAccessor<String> DATA_MESH_NAME =
            SynchedEntityData.defineId(VerzikTornadoEntity.class, EntityDataSerializers.STRING);
    private static final String DEFAULT_MESH = "gold_tornado_light_purple";
    /**
     * Blocks per tick; at 20 ticks a second this caps pursuit at 1.1 blocks per second.
     */
    private static final double MOVEMENT_SPEED = 0.055;
    private static final double HIT_RANGE = 1.6;
    private static final float DAMAGE = 10.0F;
    /**
     * With DAMAGE 10 and a gap of 20 ticks, one tornado deals at most 10 damage per second.
     */
    private static final int HIT_COOLDOWN_TICKS = 20;

    @Nullable private UUID targetUuid;
    @Nullable private UUID ownerUuid;
    private int hitCooldown;

    public VerzikTornadoEntity(EntityType<? extends VerzikTornadoEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, move shifts the position without block collision. Invulnerability
        // and the hurt override keep the tornado from being damaged.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    public VerzikTornadoEntity(Level level, Vec3 position, LivingEntity target, LivingEntity owner) {
        this(ModEntities.VERZIK_TORNADO.get(), level);
        this.setPos(position.x, position.y, position.z);
        this.targetUuid = target.getUUID();
        this.ownerUuid = owner.getUUID();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        builder.define(DATA_MESH_NAME, DEFAULT_MESH);
    }

    public String getMeshName() { return this.getEntityData().get(DATA_MESH_NAME); }

    @Nullable
    private LivingEntity resolve(ServerLevel level, @Nullable UUID uuid) {
        Entity entity = uuid == null ? null : level.getEntity(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    public void tick() {
        super.tick();
        // The spin runs on both sides so clients see it rotate; everything after the next line
        // runs only on the server.
        this.setYRot(this.getYRot() + 8F);
        if (!(this.level() instanceof ServerLevel level)) return;
        LivingEntity owner = resolve(level, this.ownerUuid);
        if (owner == null || !owner.isAlive()) { this.discard(); return; }
        LivingEntity target = resolve(level, this.targetUuid);
        // The fallback applies only when the assigned target is dead, unresolvable or in another
        // level. A live assigned target always beats the owner's aggro target, and an owner that
        // is not a Mob gives no fallback.
        if ((target == null || !target.isAlive() || target.level() != level) && owner instanceof Mob mob) {
            LivingEntity currentTarget = mob.getTarget();
            if (currentTarget != null && currentTarget.isAlive() && currentTarget.level() == level) {
                // The assigned target is gone, so fall back to the owner's current target.
                target = currentTarget;
                this.targetUuid = currentTarget.getUUID();
            }
        }
        if (target == null || !target.isAlive() || target.level() != level) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Pausing for a spectator keeps targetUuid, so pursuit resumes once the player leaves
        // spectator mode.
        if (target instanceof Player player && player.isSpectator()) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 destination = target.getBoundingBox().getCenter();
        Vec3 difference = destination.subtract(this.position());
        double distance = difference.length();
        if (distance > 1.0E-5) {
            // The step is min(speed, distance) along the direction. At distance 3 the tornado
            // moves 0.055; at distance 0.01 it moves exactly 0.01 and lands on the centre instead
            // of overshooting.
            this.setDeltaMovement(difference.scale(Math.min(MOVEMENT_SPEED, distance) / distance));
            this.move(MoverType.SELF, this.getDeltaMovement());
        } else {
            this.setDeltaMovement(Vec3.ZERO);
        }
        // The countdown runs before the check, so a hit lands on the tick the cooldown reaches
        // zero. distance was measured before this tick's move.
        if (this.hitCooldown > 0) this.hitCooldown--;
        if (distance <= HIT_RANGE && this.hitCooldown <= 0
                && (!(target instanceof Player player) || NpcCombatTargeting.canAttack(player))) {
            target.hurt(level.damageSources().magic(), DAMAGE);
            this.hitCooldown = HIT_COOLDOWN_TICKS;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float damage) { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Absent tags leave the fields unchanged, and a negative stored cooldown is clamped to 0.
        if (tag.hasUUID("Target")) this.targetUuid = tag.getUUID("Target");
        if (tag.hasUUID("Owner")) this.ownerUuid = tag.getUUID("Owner");
        this.hitCooldown = Math.max(0, tag.getInt("HitCooldown"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.targetUuid != null) tag.putUUID("Target", this.targetUuid);
        if (this.ownerUuid != null) tag.putUUID("Owner", this.ownerUuid);
        tag.putInt("HitCooldown", this.hitCooldown);
    }
}
