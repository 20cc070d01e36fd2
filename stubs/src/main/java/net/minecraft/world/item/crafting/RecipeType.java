// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class RecipeType {
}
