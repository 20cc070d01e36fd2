// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class RecipeHolder<A> {
}
