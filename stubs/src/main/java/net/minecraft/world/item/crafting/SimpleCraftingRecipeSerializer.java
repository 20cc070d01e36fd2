// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer<A> {
}
