// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: a lingering cloud with a radius and duration.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private float radius = 3.0F;
    private int duration = 600, waitTime = 20;
    @Nullable private LivingEntity owner;
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); noPhysics = true; }
    public AreaEffectCloud(Level level, double x, double y, double z) { this(EntityType.AREA_EFFECT_CLOUD, level); setPos(x, y, z); }
    public void setRadius(float radius) { this.radius = radius; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getDuration() { return duration; }
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();
    public void setWaitTime(int waitTime) { this.waitTime = waitTime; }
    public void addEffect(net.minecraft.world.effect.MobEffectInstance effect) { effects.add(effect); }
    public void setParticle(net.minecraft.core.particles.ParticleOptions particle) {}
    public void setOwner(@Nullable LivingEntity owner) { this.owner = owner; }
    @Nullable public LivingEntity getOwner() { return owner; }
    /**
     * Only waits out its time: effects never reach entities and the radius never shrinks, unlike
     * the game.
     */
    @Override public void tick() { super.tick(); if (tickCount >= waitTime + duration || radius < 0.5F) discard(); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Saves only duration and radius, not effects, wait time or owner.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Duration", duration); tag.putFloat("Radius", radius); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { duration = tag.getInt("Duration"); radius = tag.getFloat("Radius"); }
}
