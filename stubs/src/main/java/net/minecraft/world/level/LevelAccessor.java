// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what AnotherScape calls.
package net.minecraft.world.level;

public class LevelAccessor {
}
