// Stand-in for Minecraft's net.minecraft.world.level.biome.FixedBiomeSource: a single biome everywhere.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;
    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }
    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return biome; }
    @Override public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
}
