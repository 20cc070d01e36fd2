// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: each type's registered spawn rule, checked on request.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public class SpawnPlacements {
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> { boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random); }
    private record Data(SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<?> predicate) {}
    private static final Map<EntityType<?>, Data> DATA = new HashMap<>();
    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // Registering a type again replaces its rule here; the game throws IllegalStateException
        // on a duplicate registration.
        DATA.put(type, new Data(placement, heightmap, predicate));
    }
    public static SpawnPlacementType getPlacementType(EntityType<?> type) { Data d = DATA.get(type); return d == null ? SpawnPlacementTypes.NO_RESTRICTIONS : d.placement(); }
    public static boolean isSpawnPositionOk(EntityType<?> type, net.minecraft.world.level.LevelReader level, BlockPos pos) { return getPlacementType(type).isSpawnPositionOk(level, pos, type); }
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        Data d = DATA.get(type);
        return d == null || ((SpawnPredicate<T>) d.predicate()).test(type, level, spawnType, pos, random);
    }
}
