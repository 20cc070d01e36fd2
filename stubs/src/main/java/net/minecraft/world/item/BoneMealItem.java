// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class BoneMealItem {
}
