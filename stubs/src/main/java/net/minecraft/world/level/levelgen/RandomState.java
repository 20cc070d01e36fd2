// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: the seeded noise of a generator (only the seed is kept).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final long seed;
    private RandomState(long seed) { this.seed = seed; }
    public static RandomState create(NoiseGeneratorSettings settings, Object noises, long seed) { return new RandomState(seed); }
    public Climate.Sampler sampler() { return Climate.empty(); }
    public long seed() { return seed; }
}
