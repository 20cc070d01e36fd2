// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource: a flat-world generator with its layers (generates nothing).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;
    /**
     * Minecraft builds its fixed biome source from the settings alone.
     */
    public FlatLevelSource(FlatLevelGeneratorSettings settings, BiomeSource biomes) { super(biomes); this.settings = settings; }
    public FlatLevelGeneratorSettings settings() { return settings; }
}
