// Stand-in for Minecraft's net.minecraft.world.item.MaceItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class MaceItem {
}
