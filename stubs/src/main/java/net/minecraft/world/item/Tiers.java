// Stand-in for Minecraft's net.minecraft.world.item.Tiers: only what AnotherScape calls.
package net.minecraft.world.item;

public class Tiers {
}
