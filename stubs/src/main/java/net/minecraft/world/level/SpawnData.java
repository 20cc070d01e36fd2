// Stand-in for Minecraft's net.minecraft.world.level.SpawnData: only what AnotherScape calls.
package net.minecraft.world.level;

public class SpawnData {
}
