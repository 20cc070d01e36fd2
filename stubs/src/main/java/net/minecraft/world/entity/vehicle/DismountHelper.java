// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.DismountHelper: a standing spot is free when its block and the one above are not solid.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DismountHelper {
    @Nullable public static Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean ignoreBlockedTop) {
        if (level.getBlockState(pos.below()).isAir()) return null;
        if (!level.getBlockState(pos).isAir() || !ignoreBlockedTop && !level.getBlockState(pos.above()).isAir()) return null;
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
