// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource: only what AnotherScape calls.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource {
}
