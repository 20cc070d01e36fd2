// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput: one stack, as a furnace takes it.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    @Override public ItemStack getItem(int index) { if (index != 0) throw new IllegalArgumentException("No item for index " + index); return item; }
    @Override public int size() { return 1; }
}
