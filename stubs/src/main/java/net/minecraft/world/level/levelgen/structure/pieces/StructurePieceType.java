// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType: only what AnotherScape calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
}
