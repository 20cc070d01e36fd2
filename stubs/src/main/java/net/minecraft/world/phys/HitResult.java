// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: only what AnotherScape calls.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
