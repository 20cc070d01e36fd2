// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class Slot {
}
