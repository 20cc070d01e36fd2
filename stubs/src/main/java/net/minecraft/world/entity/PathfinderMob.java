// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: only what AnotherScape calls.
package net.minecraft.world.entity;

public class PathfinderMob {
}
