// Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors: biome tints; the default water colour.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) { return 0x3F76E4; }
}
