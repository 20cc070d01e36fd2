// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeInput: the stacks a recipe is matched against.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface RecipeInput {
    ItemStack getItem(int index);
    int size();
    default boolean isEmpty() { for (int i = 0; i < size(); i++) if (!getItem(i).isEmpty()) return false; return true; }
}
