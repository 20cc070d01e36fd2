/*
 * Exposes the childPieces list of an ocean monument's main building piece through a generated
 * accessor, so other code can read the monument's sub-pieces.
 */
package com.alsavia.anotherscape.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OceanMonumentPieces.MonumentBuilding.class)
public interface OceanMonumentBuildingAccessor {
    @Accessor("childPieces")
    List<StructurePiece> anotherscape$childPieces();
}
