// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class TridentItem {
}
