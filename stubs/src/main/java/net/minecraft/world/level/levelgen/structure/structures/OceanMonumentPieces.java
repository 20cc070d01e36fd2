// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces: the ocean monument (places nothing here).
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class OceanMonumentPieces {
    public static class MonumentBuilding extends StructurePiece {
        private final List<StructurePiece> childPieces = new ArrayList<>();
        /**
         * The piece type is null here, and the save and placement methods below do nothing, while
         * Minecraft's monument building sets up and places its rooms.
         */
        public MonumentBuilding(RandomSource random, int x, int z, Direction orientation) { super(null, 0, new BoundingBox(x, 39, z, x + 57, 61, z + 57)); }
        @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {}
        @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pos) {}
    }
}
