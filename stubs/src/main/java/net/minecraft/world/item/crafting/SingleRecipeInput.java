// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class SingleRecipeInput {
}
