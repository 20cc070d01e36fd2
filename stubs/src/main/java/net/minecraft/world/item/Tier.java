// Stand-in for Minecraft's net.minecraft.world.item.Tier: only what AnotherScape calls.
package net.minecraft.world.item;

public class Tier {
}
