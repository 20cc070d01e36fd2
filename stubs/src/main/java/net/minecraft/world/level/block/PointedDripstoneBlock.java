// Stand-in for Minecraft's net.minecraft.world.level.block.PointedDripstoneBlock: only what AnotherScape calls.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock {
}
