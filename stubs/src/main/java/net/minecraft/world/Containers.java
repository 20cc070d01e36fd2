// Stand-in for Minecraft's net.minecraft.world.Containers: only what AnotherScape calls.
package net.minecraft.world;

public class Containers {
}
