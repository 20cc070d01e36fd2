// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownEnderpearl.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Lands without teleporting its owner, unlike Minecraft's ender pearl.
 */
public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }
    public ThrownEnderpearl(Level level, LivingEntity owner) { super(EntityType.ENDER_PEARL, owner, level); }
    @Override protected Item getDefaultItem() { return Items.ENDER_PEARL; }
}
