// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: used until charged, it loads its ammunition into CHARGED_PROJECTILES on release; used when loaded, it shoots them.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) { super(properties); }
    @Override public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }
    @Override public int getDefaultProjectileRange() { return 8; }
    // Each projectile flies along the shooter's view, turned by its angle about the shooter's up direction.
    @Override protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy, float angle, LivingEntity target) {
        Vec3 up = shooter.getUpVector(1.0F);
        Vector3f direction = shooter.getViewVector(1.0F).toVector3f().rotate(new Quaternionf().setAngleAxis((float) Math.toRadians(angle), (float) up.x, (float) up.y, (float) up.z));
        projectile.shoot(direction.x(), direction.y(), direction.z(), velocity, inaccuracy);
    }
    public static boolean isCharged(ItemStack crossbow) { return !crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).isEmpty(); }
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.getItemInHand(hand);
        ChargedProjectiles loaded = crossbow.get(DataComponents.CHARGED_PROJECTILES);
        if (loaded != null && !loaded.isEmpty()) {
            performShooting(level, player, hand, crossbow, loaded.contains(Items.FIREWORK_ROCKET) ? 1.6F : 3.15F, 1.0F, null);
            return InteractionResultHolder.consume(crossbow);
        }
        if (player.getProjectile(crossbow).isEmpty()) return InteractionResultHolder.fail(crossbow);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(crossbow);
    }
    // Charging takes 25 ticks; the use lasts 3 more.
    public static int getChargeDuration(ItemStack crossbow, LivingEntity shooter) { return 25; }
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return getChargeDuration(stack, entity) + 3; }
    /**
     * Loads with no sound, unlike Minecraft, which plays the loading-end sound when a load
     * succeeds.
     */
    @Override public void releaseUsing(ItemStack crossbow, Level level, LivingEntity entity, int timeLeft) {
        int used = getUseDuration(crossbow, entity) - timeLeft;
        if (used >= getChargeDuration(crossbow, entity) && !isCharged(crossbow)) tryLoadProjectiles(entity, crossbow);
    }
    private static boolean tryLoadProjectiles(LivingEntity shooter, ItemStack crossbow) {
        List<ItemStack> drawn = draw(crossbow, shooter.getProjectile(crossbow), shooter);
        if (drawn.isEmpty()) return false;
        crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(drawn));
        return true;
    }
    /**
     * Triggers no shot-crossbow advancement criterion, unlike Minecraft does for a server player.
     */
    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack crossbow, float velocity, float inaccuracy, LivingEntity target) {
        if (!(level instanceof ServerLevel server)) return;
        ChargedProjectiles loaded = crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (loaded.isEmpty()) return;
        shoot(server, shooter, hand, crossbow, loaded.getItems(), velocity, inaccuracy, shooter instanceof Player, target);
        if (shooter instanceof ServerPlayer player) player.awardStat(Stats.ITEM_USED.get(crossbow.getItem()));
    }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }
}
