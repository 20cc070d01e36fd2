// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: a level accessor that can reach its server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    default ServerLevel getLevel() { return this instanceof ServerLevel s ? s : null; }
    default void addFreshEntityWithPassengers(Entity e) { addFreshEntity(e); }
}
