// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: a level's light engine (no lighting is computed).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
}
