// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: block access with light levels (no lighting here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }
    default int getRawBrightness(BlockPos pos, int skyDarken) { return Math.max(0, 15 - skyDarken); }
    default boolean canSeeSky(BlockPos pos) { return true; }
}
