// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType: only what AnotherScape calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureType<A> {
}
