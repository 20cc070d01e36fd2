// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: the climate sampler handed to biome lookups (empty here).
package net.minecraft.world.level.biome;

public class Climate {
    public static Sampler empty() { return new Sampler(); }
    public static class Sampler {}
}
