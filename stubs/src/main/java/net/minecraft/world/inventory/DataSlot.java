// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class DataSlot {
}
