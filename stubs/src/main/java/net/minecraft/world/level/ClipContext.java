// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: only what AnotherScape calls.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
