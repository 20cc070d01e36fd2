// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: where a generator's biomes come from.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public abstract class BiomeSource implements BiomeResolver {
    public abstract Set<Holder<Biome>> possibleBiomes();
}
