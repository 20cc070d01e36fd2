// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: the generation stages of a chunk.
package net.minecraft.world.level.chunk.status;

/**
 * Unlike Minecraft's, these stages carry no parent or ordering checks, only name and index.
 */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0), STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1), STRUCTURE_REFERENCES = new ChunkStatus("structure_references", 2),
            BIOMES = new ChunkStatus("biomes", 3), NOISE = new ChunkStatus("noise", 4), SURFACE = new ChunkStatus("surface", 5), CARVERS = new ChunkStatus("carvers", 6),
            FEATURES = new ChunkStatus("features", 7), INITIALIZE_LIGHT = new ChunkStatus("initialize_light", 8), LIGHT = new ChunkStatus("light", 9), SPAWN = new ChunkStatus("spawn", 10), FULL = new ChunkStatus("full", 11);
    private final String name;
    private final int index;
    private ChunkStatus(String name, int index) { this.name = name; this.index = index; }
    public int getIndex() { return index; }
    @Override public String toString() { return name; }
}
