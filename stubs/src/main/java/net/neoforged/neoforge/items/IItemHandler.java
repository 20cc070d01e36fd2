// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: slots of item stacks.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();
    ItemStack getStackInSlot(int slot);
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
    int getSlotLimit(int slot);
}
