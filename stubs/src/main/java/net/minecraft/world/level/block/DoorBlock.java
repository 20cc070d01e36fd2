// Stand-in for Minecraft's net.minecraft.world.level.block.DoorBlock: only what AnotherScape calls.
package net.minecraft.world.level.block;

public class DoorBlock {
}
