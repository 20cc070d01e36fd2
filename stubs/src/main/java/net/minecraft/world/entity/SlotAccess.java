// Stand-in for Minecraft's net.minecraft.world.entity.SlotAccess: get and set one stack slot.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();
    boolean set(ItemStack stack);
}
