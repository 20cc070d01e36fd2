// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement: one random chunk per grid cell.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing, separation, salt;
    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) { this.spacing = spacing; this.separation = separation; this.salt = salt; }
    public int spacing() { return spacing; }
    public int separation() { return separation; }
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cx = Math.floorDiv(x, spacing), cz = Math.floorDiv(z, spacing);
        // The stub seeds java.util.Random with its own mix of cell, seed and salt, so for one seed
        // the chosen chunk differs from the one Minecraft's worldgen random picks.
        Random r = new Random(cx * 341873128712L + cz * 132897987541L + seed + salt);
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(cx * spacing + r.nextInt(range), cz * spacing + r.nextInt(range));
    }
}
