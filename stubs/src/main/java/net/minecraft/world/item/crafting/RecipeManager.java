// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
