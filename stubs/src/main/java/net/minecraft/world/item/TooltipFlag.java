// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only what AnotherScape calls.
package net.minecraft.world.item;

public class TooltipFlag {
}
