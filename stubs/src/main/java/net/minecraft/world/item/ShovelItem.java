// Stand-in for Minecraft's net.minecraft.world.item.ShovelItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ShovelItem {
}
