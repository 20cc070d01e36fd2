// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: only what AnotherScape calls.
package net.minecraft.world.level.block;

public class SlabBlock {
}
