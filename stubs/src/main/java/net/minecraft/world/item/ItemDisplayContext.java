// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: only what AnotherScape calls.
package net.minecraft.world.item;

public class ItemDisplayContext {
}
