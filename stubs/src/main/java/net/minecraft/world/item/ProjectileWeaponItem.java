// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: a weapon that draws ammunition and adds the projectiles it shoots to the level.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.getItem() instanceof ArrowItem;
    public ProjectileWeaponItem(Item.Properties properties) { super(properties); }
    public abstract Predicate<ItemStack> getAllSupportedProjectiles();
    public abstract int getDefaultProjectileRange();
    protected abstract void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy, float angle, LivingEntity target);
    public Predicate<ItemStack> getSupportedHeldProjectiles() { return getAllSupportedProjectiles(); }
    protected int getDurabilityUse(ItemStack ammo) { return 1; }
    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean isCrit) {
        ArrowItem arrowItem = ammo.getItem() instanceof ArrowItem item ? item : (ArrowItem) Items.ARROW;
        AbstractArrow arrow = arrowItem.createArrow(level, ammo, shooter, weapon);
        if (isCrit) arrow.setCritArrow(true);
        return arrow;
    }
    // Each drawn projectile is made, aimed by shootProjectile and added to the level; the weapon wears by one use each (no enchantment spread).
    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon, List<ItemStack> projectiles, float velocity, float inaccuracy, boolean isCrit, LivingEntity target) {
        for (int index = 0; index < projectiles.size(); index++) {
            ItemStack ammo = projectiles.get(index);
            if (ammo.isEmpty()) continue;
            Projectile projectile = createProjectile(level, shooter, weapon, ammo, isCrit);
            shootProjectile(shooter, projectile, index, velocity, inaccuracy, 0.0F, target);
            level.addFreshEntity(projectile);
            weapon.hurtAndBreak(getDurabilityUse(ammo), shooter, LivingEntity.getSlotForHand(hand));
            if (weapon.isEmpty()) break;
        }
    }
    // The matching ammunition held in the off hand, then the main hand.
    public static ItemStack getHeldProjectile(LivingEntity entity, Predicate<ItemStack> predicate) {
        if (predicate.test(entity.getItemInHand(InteractionHand.OFF_HAND))) return entity.getItemInHand(InteractionHand.OFF_HAND);
        return predicate.test(entity.getItemInHand(InteractionHand.MAIN_HAND)) ? entity.getItemInHand(InteractionHand.MAIN_HAND) : ItemStack.EMPTY;
    }
    // One of the ammunition, taken from the stack unless the shooter is a player with infinite materials.
    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        List<ItemStack> drawn = new ArrayList<>();
        if (ammo.isEmpty()) return drawn;
        drawn.add(shooter instanceof net.minecraft.world.entity.player.Player player && player.hasInfiniteMaterials() ? ammo.copyWithCount(1) : ammo.split(1));
        return drawn;
    }
    @Override public boolean isEnchantable(ItemStack stack) { return true; }
}
