// Stand-in for Minecraft's net.minecraft.world.level.Spawner: only what AnotherScape calls.
package net.minecraft.world.level;

public class Spawner {
}
