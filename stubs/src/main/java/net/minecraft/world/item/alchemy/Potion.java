// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion: only what AnotherScape calls.
package net.minecraft.world.item.alchemy;

public class Potion {
}
