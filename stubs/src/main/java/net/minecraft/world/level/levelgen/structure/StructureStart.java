// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only what AnotherScape calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
