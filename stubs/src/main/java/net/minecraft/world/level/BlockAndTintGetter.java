// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: only what AnotherScape calls.
package net.minecraft.world.level;

public class BlockAndTintGetter {
}
