// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces: only what AnotherScape calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class OceanMonumentPieces {
}
