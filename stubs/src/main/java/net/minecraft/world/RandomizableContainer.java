// Stand-in for Minecraft's net.minecraft.world.RandomizableContainer: only what AnotherScape calls.
package net.minecraft.world;

public class RandomizableContainer {
}
