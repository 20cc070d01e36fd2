// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.VehicleEntity: a vehicle that breaks into its item when hurt enough.
package net.minecraft.world.entity.vehicle;

import java.util.Collection;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    private float damage;
    private int hurtTime, hurtDir = 1;
    @Nullable private Collection<ItemEntity> capturedDrops;
    protected VehicleEntity(EntityType<?> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public int getHurtTime() { return hurtTime; }
    public void setHurtTime(int hurtTime) { this.hurtTime = hurtTime; }
    public int getHurtDir() { return hurtDir; }
    public void setHurtDir(int hurtDir) { this.hurtDir = hurtDir; }
    @Override public boolean hurt(DamageSource source, float amount) {
        // Returns false on the client or once removed, where Minecraft returns true, and a hit
        // here never sets hurtTime or flips hurtDir as Minecraft's does.
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        damage += amount * 10.0F;
        boolean creative = source.getEntity() instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().instabuild;
        if (creative || damage > 40.0F) { if (creative) discard(); else destroy(source); }
        return true;
    }
    public void destroy(DamageSource source) { destroy(getDropItem()); }
    /**
     * Drops the item even with the doEntityDrops game rule off, which Minecraft checks before
     * dropping.
     */
    protected void destroy(Item item) {
        kill();
        ItemStack stack = new ItemStack(item);
        if (hasCustomName()) stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, getCustomName());
        spawnAtLocation(stack);
    }
    protected abstract Item getDropItem();
    @Nullable public Collection<ItemEntity> captureDrops() { return capturedDrops; }
    @Nullable public Collection<ItemEntity> captureDrops(@Nullable Collection<ItemEntity> drops) { Collection<ItemEntity> previous = capturedDrops; capturedDrops = drops; return previous; }
    @Nullable @Override public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (capturedDrops == null) return super.spawnAtLocation(stack, yOffset);
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        capturedDrops.add(item);
        return item;
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
