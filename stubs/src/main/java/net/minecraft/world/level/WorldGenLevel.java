// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: only what AnotherScape calls.
package net.minecraft.world.level;

public interface WorldGenLevel {
}
