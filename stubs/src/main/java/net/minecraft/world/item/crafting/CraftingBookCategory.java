// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class CraftingBookCategory {
}
