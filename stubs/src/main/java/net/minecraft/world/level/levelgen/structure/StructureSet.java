// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet: only what AnotherScape calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
