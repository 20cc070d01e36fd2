// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: the mobs a biome may spawn, by category (kept in lists; nothing spawns).
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, SpawnList> spawners = new EnumMap<>(MobCategory.class);
    /**
     * Creates an empty, mutable list per category on first request; Minecraft's spawn lists are
     * fixed when the biome is built.
     */
    public SpawnList getMobs(MobCategory category) { return spawners.computeIfAbsent(category, c -> new SpawnList()); }
    public static class SpawnList {
        private final List<SpawnerData> entries = new ArrayList<>();
        public List<SpawnerData> unwrap() { return entries; }
        public boolean isEmpty() { return entries.isEmpty(); }
        public void add(SpawnerData data) { entries.add(data); }
    }
    public static class SpawnerData {
        public final EntityType<?> type;
        public final int minCount, maxCount, weight;
        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) { this.type = type; this.weight = weight; this.minCount = minCount; this.maxCount = maxCount; }
    }
}
