// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: only what AnotherScape calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}
