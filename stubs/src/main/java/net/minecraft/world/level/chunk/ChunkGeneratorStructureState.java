// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: the structure placements a generator uses (none here).
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final long seed;
    public ChunkGeneratorStructureState(long seed) { this.seed = seed; }
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) { return List.of(); }
}
