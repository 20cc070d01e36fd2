// Stand-in for Minecraft's net.minecraft.core.BlockPos: only what AnotherScape calls.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
