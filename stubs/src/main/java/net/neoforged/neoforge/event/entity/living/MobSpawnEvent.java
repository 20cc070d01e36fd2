// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: spawn checks for mobs.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;
        private final boolean defaultResult;
        private Result result = Result.DEFAULT;
        /**
         * The random source is dropped; NeoForge keeps it and returns it from getRandom.
         */
        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
            this.defaultResult = defaultResult;
        }
        public EntityType<?> getEntityType() { return entityType; }
        public ServerLevelAccessor getLevel() { return level; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public BlockPos getPos() { return pos; }
        public void setResult(Result result) { this.result = result; }
        public boolean getPlacementCheckResult() { return result == Result.DEFAULT ? defaultResult : result == Result.SUCCEED; }
        public enum Result { SUCCEED, DEFAULT, FAIL }
    }
}
