// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: where a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
