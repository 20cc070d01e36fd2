// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerLevelAccess: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
