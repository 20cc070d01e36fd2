// Stand-in for Minecraft's net.minecraft.world.level.block.SimpleWaterloggedBlock: only what AnotherScape calls.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
