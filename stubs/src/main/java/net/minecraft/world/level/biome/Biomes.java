// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: keys of the vanilla biomes.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    /**
     * Only a few keys exist here; Minecraft's Biomes has one for every vanilla biome.
     */
    public static final ResourceKey<Biome> THE_VOID = key("the_void"), PLAINS = key("plains"), SNOWY_PLAINS = key("snowy_plains"), DESERT = key("desert"), SAVANNA = key("savanna"),
            TAIGA = key("taiga"), FOREST = key("forest"), OCEAN = key("ocean"), DEEP_OCEAN = key("deep_ocean"), BEACH = key("beach"), JUNGLE = key("jungle"), SWAMP = key("swamp"),
            NETHER_WASTES = key("nether_wastes"), THE_END = key("the_end");
    private static ResourceKey<Biome> key(String name) { return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name)); }
}
