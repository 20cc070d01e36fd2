// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: an arrow with base damage, pickup rule and weapon.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    @Nullable private ItemStack firedFromWeapon;
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, level); setPos(x, y, z); this.pickupItemStack = pickupItem.copy(); this.firedFromWeapon = weapon == null ? null : weapon.copy();
    }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }
    public void setCritArrow(boolean critArrow) { this.critArrow = critArrow; }
    public boolean isCritArrow() { return critArrow; }
    @Nullable @Override public ItemStack getWeaponItem() { return firedFromWeapon; }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
    protected abstract ItemStack getDefaultPickupItem();
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putByte("pickup", (byte) pickup.ordinal()); tag.putDouble("damage", baseDamage); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); pickup = Pickup.values()[tag.getByte("pickup") % 3]; if (tag.contains("damage")) baseDamage = tag.getDouble("damage"); }
}
