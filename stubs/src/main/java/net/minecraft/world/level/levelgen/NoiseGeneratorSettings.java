// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: keys of the vanilla noise settings.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record NoiseGeneratorSettings(int seaLevel) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld"), LARGE_BIOMES = key("large_biomes"), AMPLIFIED = key("amplified"), NETHER = key("nether"),
            END = key("end"), CAVES = key("caves"), FLOATING_ISLANDS = key("floating_islands");
    private static ResourceKey<NoiseGeneratorSettings> key(String name) { return ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace(name)); }
}
