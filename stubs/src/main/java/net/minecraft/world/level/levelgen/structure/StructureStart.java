// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: a generated structure and its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) { this.structure = structure; this.chunkPos = chunkPos; this.pieces = pieces; }
    public boolean isValid() { return !pieces.isEmpty(); }
    public List<StructurePiece> getPieces() { return pieces; }
    /**
     * Recomputed per call, and an origin box for no pieces; Minecraft caches it and throws for
     * none.
     */
    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece p : pieces) box = box == null ? new BoundingBox(p.getBoundingBox().minX(), p.getBoundingBox().minY(), p.getBoundingBox().minZ(), p.getBoundingBox().maxX(), p.getBoundingBox().maxY(), p.getBoundingBox().maxZ()) : box.encapsulate(p.getBoundingBox());
        return box != null ? box : new BoundingBox(0, 0, 0, 0, 0, 0);
    }
}
