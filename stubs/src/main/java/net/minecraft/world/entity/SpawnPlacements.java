// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: only what AnotherScape calls.
package net.minecraft.world.entity;

public class SpawnPlacements {
}
