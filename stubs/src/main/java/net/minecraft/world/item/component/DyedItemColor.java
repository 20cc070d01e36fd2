// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: only what AnotherScape calls.
package net.minecraft.world.item.component;

public class DyedItemColor {
}
