// Stand-in for Minecraft's net.minecraft.world.item.Rarity: only what AnotherScape calls.
package net.minecraft.world.item;

public class Rarity {
}
