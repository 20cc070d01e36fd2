// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerListener: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class ContainerListener {
}
