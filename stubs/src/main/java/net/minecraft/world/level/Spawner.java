// Stand-in for Minecraft's net.minecraft.world.level.Spawner: a block entity whose spawned entity kind can be set.
package net.minecraft.world.level;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public interface Spawner {
    void setEntityId(EntityType<?> type, RandomSource random);
}
