// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class MenuType<A> {
}
