// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what AnotherScape calls.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
