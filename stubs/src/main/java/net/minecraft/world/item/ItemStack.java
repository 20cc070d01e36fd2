// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what AnotherScape calls.
package net.minecraft.world.item;

public class ItemStack {
}
