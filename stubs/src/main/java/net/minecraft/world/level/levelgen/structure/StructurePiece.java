// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: one placed part of a structure, saved to NBT.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;
    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) { this.type = type; this.genDepth = genDepth; this.boundingBox = box; }
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), tag.contains("BB") ? fromArray(tag.getIntArray("BB")) : new BoundingBox(0, 0, 0, 0, 0, 0));
    }
    private static BoundingBox fromArray(int[] a) { return a.length == 6 ? new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]) : new BoundingBox(0, 0, 0, 0, 0, 0); }
    /**
     * Writes only BB, GD and the extra data, with no id or O entry, unlike Minecraft.
     */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("BB", new int[]{boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(), boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()});
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }
    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);
    public abstract void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pos);
    public BoundingBox getBoundingBox() { return boundingBox; }
    /**
     * Always NONE; Minecraft returns the rotation set from the piece's orientation.
     */
    public net.minecraft.world.level.block.Rotation getRotation() { return net.minecraft.world.level.block.Rotation.NONE; }
    public int getGenDepth() { return genDepth; }
    public StructurePieceType getType() { return type; }
    public void move(int x, int y, int z) { boundingBox.move(x, y, z); }
}
