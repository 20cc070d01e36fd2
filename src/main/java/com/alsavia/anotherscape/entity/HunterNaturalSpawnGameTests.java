/*
 * GameTests that check natural spawning of hunter wildlife and village masters in the live level.
 * Each test changes world state (a block, day time, difficulty, a point of interest or entities)
 * at one position inside the empty template. It then calls SpawnPlacements.checkSpawnRules
 * directly instead of waiting for spawns, and restores what it changed in a finally block before
 * succeeding. Rosters and placement predicates come from OsrsGeneratedContent and the biome
 * registry.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_hunter")
@PrefixGameTestTemplate(false)
public final class HunterNaturalSpawnGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100, skyAccess = true)
    public static void completeHunterRosterSpawnsDayAndNightOnSurfaceGround(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Hunters are the natural any-time spawn types that OsrsGeneratedContent also marks as
        // hunter NPCs. The exact count fails if a type is dropped from or added to either list.
        List<EntityType<OsrsNpcEntity>> hunters = OsrsGeneratedContent.naturalAnySpawnTypes().stream()
                .filter(type -> OsrsGeneratedContent.isHunterNpc(BuiltInRegistries.ENTITY_TYPE.getKey(type)))
                .toList();
        h.assertValueEqual(hunters.size(), 49, "All 37 creatures and 12 implings spawn at any time");
        BlockPos pos = h.absolutePos(new BlockPos(16, 20, 16));
        long originalTime = level.getDayTime();
        Difficulty originalDifficulty = level.getDifficulty();
        try {
            // Peaceful is set to show the rules ignore difficulty, as passive creatures must; the
            // original difficulty is restored in finally.
            level.getServer().setDifficulty(Difficulty.PEACEFUL, true);
            // In Minecraft day time, 6000 is noon and 18000 is midnight. updateSkyBrightness makes
            // sky light follow the new time before the rules are checked.
            for (long time : new long[] {6_000L, 18_000L}) {
                level.setDayTime(time);
                level.updateSkyBrightness();
                // Every hunter type must pass on each of three ground blocks at both times, which
                // is 2 × 3 × 49 checks.
                for (Block ground : List.of(Blocks.GRASS_BLOCK, Blocks.SAND, Blocks.SNOW_BLOCK)) {
                    level.setBlockAndUpdate(pos.below(), ground.defaultBlockState());
                    for (EntityType<OsrsNpcEntity> type : hunters) {
                        h.assertValueEqual(type.getCategory(), MobCategory.CREATURE, "Hunter wildlife is passive");
                        h.assertTrue(SpawnPlacements.checkSpawnRules(
                                type, level, MobSpawnType.NATURAL, pos, level.random),
                                type + " spawns on " + ground + " at " + time + " even in Peaceful");
                    }
                }
            }
            // A stone block five above the spawn point cuts off the sky, and that must make every
            // hunter fail.
            level.setBlockAndUpdate(pos.above(5), Blocks.STONE.defaultBlockState());
            for (EntityType<OsrsNpcEntity> type : hunters) {
                h.assertFalse(SpawnPlacements.checkSpawnRules(
                        type, level, MobSpawnType.NATURAL, pos, level.random),
                        "Surface wildlife does not become a cave spawn: " + type);
            }
            level.setBlockAndUpdate(pos.above(5), Blocks.AIR.defaultBlockState());
            // With both roof and ground turned to air, only the first hunter is checked, to show
            // that solid support is still required.
            level.setBlockAndUpdate(pos.below(), Blocks.AIR.defaultBlockState());
            h.assertFalse(SpawnPlacements.checkSpawnRules(
                    hunters.getFirst(), level, MobSpawnType.NATURAL, pos, level.random),
                    "Hunter spawning still needs solid support");
        } finally {
            level.setDayTime(originalTime);
            level.updateSkyBrightness();
            level.getServer().setDifficulty(originalDifficulty, true);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void villageMastersUseDistinctBiomeRosters(GameTestHelper h) {
        // Expected masters per biome; the match is by registry path only.
        Map<ResourceKey<Biome>, Set<String>> rosters = Map.of(
                Biomes.PLAINS, Set.of("turael", "spria", "huntmaster_gilman", "guild_scribe_verity"),
                Biomes.TAIGA, Set.of("mazchna", "chaeldar", "guild_hunter_cervus"),
                Biomes.SNOWY_PLAINS, Set.of("nieve", "steve", "mortimer", "guild_hunter_wolf"),
                Biomes.DESERT, Set.of("vannaka", "krystilia", "guild_hunter_teco"),
                Biomes.SAVANNA, Set.of("duradel", "konar_quo_maten", "guild_hunter_ornus",
                        "guild_hunter_aco", "guildmaster_apatura"));
        Set<String> allMasters = rosters.values().stream().flatMap(Set::stream)
                .collect(Collectors.toSet());
        var biomes = h.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        for (Map.Entry<ResourceKey<Biome>, Set<String>> entry
                : rosters.entrySet()) {
            // Only master types are kept from each biome's creature spawns, so other mobs do not
            // affect the exact-set comparison. A master that is missing, or listed under the wrong
            // one of these five biomes, fails.
            Set<String> actual = biomes.getOrThrow(entry.getKey()).getMobSettings()
                    .getMobs(MobCategory.CREATURE).unwrap().stream()
                    .map(spawn -> BuiltInRegistries.ENTITY_TYPE.getKey(spawn.type).getPath())
                    .filter(allMasters::contains).collect(Collectors.toSet());
            h.assertValueEqual(actual, entry.getValue(),
                    "Exact master roster for " + entry.getKey().location());
        }
        for (String master : allMasters) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath("anotherscape", master);
            // Each master must also require a village and be among the day spawn types.
            h.assertTrue(OsrsGeneratedContent.requiresVillageNaturalSpawn(key),
                    master + " requires a village");
            h.assertTrue(OsrsGeneratedContent.naturalDaySpawnTypes().contains(
                    BuiltInRegistries.ENTITY_TYPE.get(key)), master + " has a registered placement predicate");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void mastersNeedAnActualVillageAndRespectPopulationCap(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(16, 20, 16));
        long originalTime = level.getDayTime();
        List<OsrsNpcEntity> residents = new ArrayList<>();
        try {
            level.setDayTime(6_000L);
            level.updateSkyBrightness();
            level.setBlockAndUpdate(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState());
            EntityType<OsrsNpcEntity> master = OsrsGeneratedContent.TURAEL.get();
            // Grass at noon with no village nearby, so the master must be refused.
            h.assertFalse(SpawnPlacements.checkSpawnRules(
                    master, level, MobSpawnType.NATURAL, pos, level.random),
                    "Open countryside cannot spawn a village master");
            var home = level.registryAccess()
                    .registryOrThrow(Registries.POINT_OF_INTEREST_TYPE)
                    .getHolderOrThrow(PoiTypes.HOME);
            // A HOME point of interest is added and its one ticket taken so the home counts as
            // occupied, which is the state the village check asserts.
            level.getPoiManager().add(pos, home);
            level.getPoiManager().take(
                    poi -> poi.is(PoiTypes.HOME), (poi, at) -> at.equals(pos), pos, 1);
            h.assertTrue(level.isVillage(pos), "Occupied home establishes the test village");
            h.assertTrue(SpawnPlacements.checkSpawnRules(
                    master, level, MobSpawnType.NATURAL, pos, level.random),
                    "Village master can spawn in a populated village");
            // Four residents of the same type are placed one block apart beside the spawn point.
            // Each is recorded before any later assertion so finally can discard it.
            for (int i = 0; i < 4; i++) {
                OsrsNpcEntity resident = master.create(level);
                resident.moveTo(pos.getX() + i + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0f, 0f);
                level.addFreshEntity(resident);
                residents.add(resident);
            }
            // With four nearby, the local population cap must refuse another master.
            h.assertFalse(SpawnPlacements.checkSpawnRules(
                    master, level, MobSpawnType.NATURAL, pos, level.random),
                    "Four nearby village NPCs fill the local population cap");
        } finally {
            // Removes the residents and the point of interest and restores the day time, so later
            // tests in the shared level see the world unchanged.
            residents.forEach(Entity::discard);
            level.getPoiManager().remove(pos);
            level.setDayTime(originalTime);
            level.updateSkyBrightness();
        }
        h.succeed();
    }
}
