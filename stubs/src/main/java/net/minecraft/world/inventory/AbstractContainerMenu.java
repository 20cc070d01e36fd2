// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
