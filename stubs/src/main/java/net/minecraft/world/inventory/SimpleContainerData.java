// Stand-in for Minecraft's net.minecraft.world.inventory.SimpleContainerData: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class SimpleContainerData {
}
