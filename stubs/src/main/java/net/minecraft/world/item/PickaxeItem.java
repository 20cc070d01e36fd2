// Stand-in for Minecraft's net.minecraft.world.item.PickaxeItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class PickaxeItem {
}
