// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: a level as seen by world generation.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
    default long getSeed() { return 0L; }
    default boolean ensureCanWrite(BlockPos pos) { return true; }
}
