// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: lookups of generated structures (none are generated here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /**
     * No structures here: lookups give null or the invalid start.
     */
    public StructureStart getStartForStructure(SectionPos pos, Structure structure, ChunkAccess chunk) { return null; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return StructureStart.INVALID_START; }
    public boolean shouldGenerateStructures() { return false; }
}
