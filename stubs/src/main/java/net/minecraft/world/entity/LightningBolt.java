// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: a bolt that only remembers its cause and visual flag.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    @Nullable private ServerPlayer cause;
    private int life = 2, blocksSetOnFire;
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public void setCause(@Nullable ServerPlayer cause) { this.cause = cause; }
    @Nullable public ServerPlayer getCause() { return cause; }
    public int getBlocksSetOnFire() { return blocksSetOnFire; }
    /**
     * Vanilla also plays thunder and, unless visual-only, sets fires and strikes nearby entities;
     * this stub only expires.
     */
    @Override public void tick() { super.tick(); if (--life < 0) discard(); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
