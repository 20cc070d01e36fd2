// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: only what AnotherScape calls.
package net.minecraft.world.level;

public class BlockGetter {
}
