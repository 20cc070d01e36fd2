// Stand-in for Minecraft's net.minecraft.world.level.block.DoublePlantBlock: only what AnotherScape calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
