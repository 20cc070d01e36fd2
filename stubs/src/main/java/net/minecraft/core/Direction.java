// Stand-in for Minecraft's net.minecraft.core.Direction: only what AnotherScape calls.
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
}
