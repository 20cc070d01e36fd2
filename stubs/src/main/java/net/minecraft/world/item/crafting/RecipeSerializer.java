// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: marks how a recipe kind is read (no data files are read here).
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {
}
