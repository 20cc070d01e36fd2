// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: only what AnotherScape calls.
package net.minecraft.world.level.block;

public class LadderBlock {
}
