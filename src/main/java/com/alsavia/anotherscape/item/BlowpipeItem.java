/*
 * Turns held use into automatic fire. The first shot leaves when use starts, and another arrow is
 * drawn and shot every fourth use tick until ammo runs out or use stops. Each projectile built for
 * this weapon gets its range and start point written into its persistent data, cannot be picked up
 * and deals 70 percent damage. The static methods read that data back, so a projectile is
 * discarded once it travels past the range or lives longer than five ticks per block of range.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.OsrsCombatSounds;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class BlowpipeItem extends ProjectileWeaponItem {
    /**
     * Keys in the projectile's persistent data; a projectile counts as this weapon's only when all
     * four are present.
     */
    private static final String RANGE_TAG = "anotherscape_blowpipe_range";
    private static final String START_X_TAG = "anotherscape_blowpipe_start_x";
    private static final String START_Y_TAG = "anotherscape_blowpipe_start_y";
    private static final String START_Z_TAG = "anotherscape_blowpipe_start_z";
    private static final int FIRE_INTERVAL_TICKS = 4;
    private static final float PROJECTILE_SPEED = 2.6F;
    private static final float PROJECTILE_INACCURACY = 2.5F;

    private final int rangeBlocks;

    public BlowpipeItem(int rangeBlocks, Item.Properties properties) {
        super(properties);
        // Clamped to at least 1 so the squared-range and lifetime limits in tickBlowpipeProjectile
        // stay above zero.
        this.rangeBlocks = Math.max(1, rangeBlocks);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without ammo neither side starts using, so no bow animation plays.
        if (player.getProjectile(stack).isEmpty()) {
            return InteractionResultHolder.fail(stack);
        }

        if (!level.isClientSide() && fire(level, player, hand, stack)) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }

        // The client never calls fire, so it starts the use animation whenever ammo was found and
        // leaves the shot to the server.
        if (level.isClientSide()) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (!(entity instanceof Player player) || level.isClientSide()) {
            return;
        }

        // Counts ticks since use began; with 71996 remaining, usedTicks is 4, a multiple of
        // FIRE_INTERVAL_TICKS, so a shot fires, and a failed shot ends the use.
        int usedTicks = getUseDuration(stack, entity) - remainingUseDuration;
        if (usedTicks > 0 && usedTicks % FIRE_INTERVAL_TICKS == 0 && !fire(level, player, player.getUsedItemHand(), stack)) {
            player.stopUsingItem();
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return ARROW_ONLY;
    }

    @Override
    public int getDefaultProjectileRange() {
        return rangeBlocks;
    }

    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int projectileIndex, float velocity, float inaccuracy, float angle, @org.jetbrains.annotations.Nullable LivingEntity target) {
        // Aims from the shooter's pitch and yaw plus the spread angle, whatever the target.
        projectile.shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot() + angle, 0.0F, velocity, inaccuracy);
    }

    @Override
    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean isCrit) {
        // isCrit is passed on as false, so these shots never crit, and tagRange records where the
        // shot began.
        Projectile projectile = super.createProjectile(level, shooter, weapon, ammo, false);
        tagRange(projectile, shooter);

        if (projectile instanceof AbstractArrow arrow) {
            // Fired arrows cannot be collected again.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            // Scales damage to 70 percent with a floor of 1.0: base 2.0 gives 1.4, base 1.0 gives
            // 0.7 and is raised to 1.0.
            arrow.setBaseDamage(Math.max(1.0D, arrow.getBaseDamage() * 0.70D));
        }
        return projectile;
    }

    public static void tickBlowpipeProjectile(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(RANGE_TAG)
                || !data.contains(START_X_TAG)
                || !data.contains(START_Y_TAG)
                || !data.contains(START_Z_TAG)) {
            return;
        }

        // With range 10 the projectile is discarded once its squared distance from the start
        // exceeds 100 or it is older than 50 ticks; comparing squares avoids a square root.
        int range = Math.max(1, data.getInt(RANGE_TAG));
        double dx = entity.getX() - data.getDouble(START_X_TAG);
        double dy = entity.getY() - data.getDouble(START_Y_TAG);
        double dz = entity.getZ() - data.getDouble(START_Z_TAG);
        if (dx * dx + dy * dy + dz * dz > range * range || entity.tickCount > range * 5) {
            entity.discard();
        }
    }

    /**
     * Uses the same four-key test as the guard in tickBlowpipeProjectile, so the two must change
     * together.
     */
    public static boolean isBlowpipeProjectile(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.contains(RANGE_TAG)
                && data.contains(START_X_TAG)
                && data.contains(START_Y_TAG)
                && data.contains(START_Z_TAG);
    }

    private boolean fire(Level level, Player player, InteractionHand hand, ItemStack weapon) {
        ItemStack ammo = player.getProjectile(weapon);
        // Rechecked because onUseTick calls this every interval and ammo may have run out since
        // use began; client levels never fire.
        if (ammo.isEmpty() || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        // An empty draw counts as a failed shot, which makes use fail or onUseTick stop using.
        List<ItemStack> projectiles = draw(weapon, ammo, player);
        if (projectiles.isEmpty()) {
            return false;
        }

        shoot(serverLevel, player, hand, weapon, projectiles, PROJECTILE_SPEED, PROJECTILE_INACCURACY, false, null);
        OsrsCombatSounds.playBlowpipeShot(level, player);
        player.awardStat(Stats.ITEM_USED.get(this));
        player.swing(hand, true);
        return true;
    }

    private void tagRange(Projectile projectile, LivingEntity shooter) {
        CompoundTag data = projectile.getPersistentData();
        data.putInt(RANGE_TAG, rangeBlocks);
        data.putDouble(START_X_TAG, shooter.getX());
        // Start height is 0.1 below eye level, near where the projectile leaves the shooter, so
        // range is measured from the launch point.
        data.putDouble(START_Y_TAG, shooter.getEyeY() - 0.1D);
        data.putDouble(START_Z_TAG, shooter.getZ());
    }
}
