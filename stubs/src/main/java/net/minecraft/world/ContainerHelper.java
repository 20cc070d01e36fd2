// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: only what AnotherScape calls.
package net.minecraft.world;

public class ContainerHelper {
}
