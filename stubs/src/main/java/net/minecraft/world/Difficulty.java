// Stand-in for Minecraft's net.minecraft.world.Difficulty: only what AnotherScape calls.
package net.minecraft.world;

public class Difficulty {
}
