// Stand-in for Minecraft's net.minecraft.world.level.Level: only what AnotherScape calls.
package net.minecraft.world.level;

public class Level {
}
