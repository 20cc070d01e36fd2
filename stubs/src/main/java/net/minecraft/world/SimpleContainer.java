// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: only what AnotherScape calls.
package net.minecraft.world;

public class SimpleContainer {
}
