// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: only what AnotherScape calls.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
