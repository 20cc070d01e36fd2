// Stand-in for Minecraft's net.minecraft.world.item.crafting.CampfireCookingRecipe: only what AnotherScape calls.
package net.minecraft.world.item.crafting;

public class CampfireCookingRecipe {
}
