// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionBrewing: only what AnotherScape calls.
package net.minecraft.world.item.alchemy;

public class PotionBrewing {
}
