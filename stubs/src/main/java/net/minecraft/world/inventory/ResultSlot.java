// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot: only what AnotherScape calls.
package net.minecraft.world.inventory;

public class ResultSlot {
}
