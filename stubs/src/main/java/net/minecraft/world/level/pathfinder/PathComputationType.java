// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathComputationType: the movement a path is computed for.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
