// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: only what AnotherScape calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}
