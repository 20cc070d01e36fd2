// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
