// Stand-in for Minecraft's net.minecraft.world.level.NoiseColumn: only what AnotherScape calls.
package net.minecraft.world.level;

public class NoiseColumn {
}
