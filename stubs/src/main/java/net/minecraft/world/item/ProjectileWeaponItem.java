// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: no projectile is spawned (no physics in the stand-in).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.getItem() instanceof ArrowItem;
    public ProjectileWeaponItem(Item.Properties properties) { super(properties); }
    public abstract Predicate<ItemStack> getAllSupportedProjectiles();
    public abstract int getDefaultProjectileRange();
    protected abstract void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy, float angle, LivingEntity target);
    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean isCrit) { return null; }
    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon, List<ItemStack> projectiles, float velocity, float inaccuracy, boolean isCrit, LivingEntity target) {}
    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        List<ItemStack> drawn = new ArrayList<>();
        if (!ammo.isEmpty()) drawn.add(ammo.split(1));
        return drawn;
    }
    @Override public boolean isEnchantable(ItemStack stack) { return true; }
}
