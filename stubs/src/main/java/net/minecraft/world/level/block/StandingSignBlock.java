// Stand-in for Minecraft's net.minecraft.world.level.block.StandingSignBlock: only what AnotherScape calls.
package net.minecraft.world.level.block;

public class StandingSignBlock {
}
