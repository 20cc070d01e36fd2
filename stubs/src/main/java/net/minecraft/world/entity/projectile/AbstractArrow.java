// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: an arrow with base damage, pickup rule and weapon; it flies, deals its damage to the first entity on its way and stops in a block.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow, inGround;
    private int life;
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
    @Override protected double getDefaultGravity() { return 0.05; }
    // Each tick the first entity or block on its way is hit (unless a ProjectileImpactEvent listener cancels it), then it moves by its motion, slowed by drag and pulled by gravity. In the ground it stays, for a minute.
    @Override public void tick() {
        super.tick();
        if (inGround) { if (++life >= 1200) discard(); return; }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS && !noPhysics && !EventHooks.onProjectileImpact(this, hit)) hitTargetOrDeflectSelf(hit);
        if (isRemoved() || inGround) return;
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        setDeltaMovement(motion.scale(0.99).add(0.0, -getGravity(), 0.0));
    }
    // Damage is the speed times the base damage, rounded up (a critical arrow adds a random part); a hit arrow is gone, one that does no harm bounces back.
    @Override protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        int damage = (int) Math.ceil(Math.min(getDeltaMovement().length() * baseDamage, Integer.MAX_VALUE));
        if (critArrow) damage = (int) Math.min((long) damage + random.nextInt(damage / 2 + 2), Integer.MAX_VALUE);
        Entity owner = getOwner();
        if (target.hurt(damageSources().arrow(this, owner == null ? this : owner), damage)) { discard(); return; }
        ProjectileDeflection.REVERSE.deflect(this, target, random);
        setDeltaMovement(getDeltaMovement().scale(0.2));
        if (getDeltaMovement().lengthSqr() < 1.0E-7) discard();
    }
    @Override protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        setPos(result.getLocation().subtract(getDeltaMovement().normalize().scale(0.05)));
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        critArrow = false;
    }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }
    public void setCritArrow(boolean critArrow) { this.critArrow = critArrow; }
    @Nullable @Override public ItemStack getWeaponItem() { return firedFromWeapon; }
    protected abstract ItemStack getDefaultPickupItem();
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putByte("pickup", (byte) pickup.ordinal()); tag.putDouble("damage", baseDamage); tag.putBoolean("inGround", inGround); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); pickup = Pickup.values()[tag.getByte("pickup") % 3]; if (tag.contains("damage")) baseDamage = tag.getDouble("damage"); inGround = tag.getBoolean("inGround"); }
}
