// Stand-in for Minecraft's net.minecraft.world.Container: only what AnotherScape calls.
package net.minecraft.world;

public class Container {
}
