// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome with its precipitation kind (no climate model).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    public static final Biome DEFAULT = new Biome(Precipitation.RAIN);
    private final Precipitation precipitation;
    private final MobSpawnSettings mobSettings = new MobSpawnSettings();
    public Biome(Precipitation precipitation) { this.precipitation = precipitation; }
    public MobSpawnSettings getMobSettings() { return mobSettings; }
    public Precipitation getPrecipitationAt(BlockPos pos) { return precipitation; }
    /**
     * Decided by the fixed precipitation and air over a non-air block; no temperature or light
     * check.
     */
    public boolean shouldSnow(net.minecraft.world.level.LevelReader level, BlockPos pos) { return getPrecipitationAt(pos) == Precipitation.SNOW && level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir(); }
    public enum Precipitation { NONE, RAIN, SNOW }
}
