// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: only what AnotherScape calls.
package net.minecraft.world.level;

public class StructureManager {
}
