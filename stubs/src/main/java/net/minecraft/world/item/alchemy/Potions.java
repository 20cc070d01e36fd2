// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions: only what AnotherScape calls.
package net.minecraft.world.item.alchemy;

public class Potions {
}
