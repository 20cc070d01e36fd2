// Stand-in for Minecraft's net.minecraft.world.item.ArrowItem: ammunition that makes an arrow.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) { super(properties); }
    public net.minecraft.world.entity.projectile.AbstractArrow createArrow(net.minecraft.world.level.Level level, ItemStack ammo, net.minecraft.world.entity.LivingEntity shooter, @javax.annotation.Nullable ItemStack weapon) {
        return new net.minecraft.world.entity.projectile.Arrow(level, shooter, ammo.copyWithCount(1), weapon);
    }
}
