// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class FishingRodItem {
}
