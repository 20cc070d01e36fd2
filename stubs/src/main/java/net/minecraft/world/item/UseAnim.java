// Stand-in for Minecraft's net.minecraft.world.item.UseAnim: only what AnotherScape calls.
package net.minecraft.world.item;

public class UseAnim {
}
