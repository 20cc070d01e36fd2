/*
 * Game tests that drive the vanilla-mob guard by building NeoForge spawn and join events by hand,
 * posting them on the main event bus and checking what the guard left on them. Most tests get the
 * mod's map level through osrsLevel and probe the fixed points from positions(). They cover which
 * dimensions count as protected, and placement checks for every spawn reason. They also cover join
 * cancellation for fresh and reloaded mobs, and entities that must still pass: the mod's own NPCs,
 * non-mob entities and vanilla mobs in the test's own level. The last test covers quest actors
 * that are exempt only with the right persistent tag in the right dimension. Each created entity
 * is discarded in a finally block, so a failed assertion does not leave it in the level.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_mob_spawns")
@PrefixGameTestTemplate(false)
public final class OsrsVanillaMobSpawnGameTests {
    /**
     * Every type here is registered under the "minecraft" namespace, so the guard treats each one
     * as vanilla. The list mixes hostile, passive, flying, aquatic, trading and boss-like mobs so
     * the rejection does not depend on spawn category.
     */
    private static final List<EntityType<?>> VANILLA_MOBS = List.of(
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.COW, EntityType.BAT,
            EntityType.SQUID, EntityType.PHANTOM, EntityType.SLIME, EntityType.VILLAGER,
            EntityType.GUARDIAN, EntityType.ELDER_GUARDIAN, EntityType.DROWNED,
            EntityType.WARDEN, EntityType.WANDERING_TRADER);

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void everyOsrsDimensionIsCovered(GameTestHelper h) {
        // isOsrsWorld looks only at the namespace, so any path under "anotherscape" must pass,
        // including one no level is registered for.
        for (String path : List.of("osrs_world", "echo_boss_rooms", "raid_instance_1",
                "raid_instance_2", "raid_instance_3", "raid_instance_4", "raid_instance_5",
                "skilling_bosses", "player_houses", "spawn_hub", "future_osrs_world")) {
            h.assertTrue(OsrsVanillaMobSpawns.isOsrsWorld(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("anotherscape", path))), "Protected world: " + path);
        }
        // The last key reuses a protected path under another namespace and must still fail, which
        // shows the path is ignored.
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END,
                ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.fromNamespaceAndPath("other_mod", "osrs_world")))) {
            h.assertFalse(OsrsVanillaMobSpawns.isOsrsWorld(dimension), "Unrelated world: " + dimension);
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void surfaceAndCavePlacementRejectEverySpawnReason(GameTestHelper h) {
        ServerLevel level = osrsLevel(h);
        for (EntityType<?> type : VANILLA_MOBS) {
            for (MobSpawnType reason : MobSpawnType.values()) {
                for (BlockPos pos : positions()) {
                    // The final true is the default placement result the event starts with before
                    // any handler runs.
                    var event = new MobSpawnEvent.SpawnPlacementCheck(type, level, reason, pos,
                            level.random, true);
                    // Forcing SUCCEED stands in for an earlier handler that allowed the spawn. The
                    // guard runs at LOWEST priority, so its FAIL must still win, and
                    // getPlacementCheckResult then reports false.
                    event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.SUCCEED);
                    NeoForge.EVENT_BUS.post(event);
                    h.assertFalse(event.getPlacementCheckResult(), type + " blocked for " + reason + " at " + pos);
                }
            }
        }

        // A mod-namespaced type gets no forced result, so the default true must survive the guard
        // untouched.
        var osrs = new MobSpawnEvent.SpawnPlacementCheck((EntityType<?>) OsrsGeneratedContent.SKELETON.get(),
                level, MobSpawnType.NATURAL, positions().getFirst(), level.random, true);
        NeoForge.EVENT_BUS.post(osrs);
        h.assertTrue(osrs.getPlacementCheckResult(), "OSRS skeleton retains its spawning rules");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void directAndSavedVanillaMobsAreRejected(GameTestHelper h) {
        ServerLevel level = osrsLevel(h);
        for (EntityType<?> type : VANILLA_MOBS) {
            for (BlockPos pos : positions()) {
                Entity mob = type.create(level);
                // If creation fails, assertTrue throws, so moveTo is never reached with a null
                // mob.
                h.assertTrue(mob != null, "Created " + type);
                try {
                    mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
                    // false means a newly spawned entity and true means one loaded from disk. Both
                    // must be cancelled, or a vanilla mob saved in a chunk would come back on
                    // reload.
                    for (boolean saved : List.of(false, true)) {
                        EntityJoinLevelEvent event = new EntityJoinLevelEvent(mob, level, saved);
                        NeoForge.EVENT_BUS.post(event);
                        h.assertTrue(event.isCanceled(), type + " rejected, saved=" + saved + " at " + pos);
                    }
                    // This checks the real insertion path on the level, not only a hand-posted
                    // event. A cancelled join makes addFreshEntity return false.
                    h.assertFalse(level.addFreshEntity(mob),
                            "Real entity insertion rejected for " + type);
                } finally {
                    mob.discard();
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void osrsNpcsNonMobsAndMinecraftWorldRemainUsable(GameTestHelper h) {
        ServerLevel level = osrsLevel(h);
        // Three mod NPC types plus vanilla entities that are not Mob instances. The guard ignores
        // non-mobs, so the armor stand, item and arrow must pass even though their namespace is
        // "minecraft".
        for (EntityType<?> type : List.of(OsrsGeneratedContent.SKELETON.get(),
                OsrsGeneratedContent.COW.get(), OsrsGeneratedContent.DOLPHIN.get(),
                EntityType.ARMOR_STAND, EntityType.ITEM, EntityType.ARROW)) {
            Entity entity = type.create(level);
            h.assertTrue(entity != null, "Created " + type);
            try {
                entity.moveTo(0.5, 75, 0.5, 0, 0);
                // Neither a fresh join nor a reload may be cancelled for these types.
                for (boolean saved : List.of(false, true)) {
                    EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, level, saved);
                    NeoForge.EVENT_BUS.post(event);
                    h.assertFalse(event.isCanceled(), "Allowed " + type + ", saved=" + saved);
                }
                h.assertTrue(level.addFreshEntity(entity), "Real entity insertion allowed for " + type);
            } finally {
                entity.discard();
            }
        }

        // The test's own level is outside the "anotherscape" namespace, so the same vanilla list
        // must keep Minecraft's normal behaviour there.
        ServerLevel overworld = h.getLevel();
        for (EntityType<?> type : VANILLA_MOBS) {
            // No result is forced here, so the default true must come back unchanged.
            var placement = new MobSpawnEvent.SpawnPlacementCheck(type, overworld,
                    MobSpawnType.NATURAL, h.absolutePos(new BlockPos(2, 3, 2)), overworld.random, true);
            NeoForge.EVENT_BUS.post(placement);
            h.assertTrue(placement.getPlacementCheckResult(), "Minecraft spawning preserved for " + type);
        }
        Entity cow = EntityType.COW.create(overworld);
        try {
            cow.moveTo(h.absolutePos(new BlockPos(2, 3, 2)), 0, 0);
            h.assertTrue(overworld.addFreshEntity(cow), "Minecraft Overworld still accepts vanilla mobs");
        } finally {
            cow.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void onlyRecognizedQuestAnimalsAreExempt(GameTestHelper h) {
        ServerLevel level = osrsLevel(h);
        // The casts give access to the concrete types for the typed list below. All four entities
        // are discarded together in the finally block.
        final var sheep = (Sheep) EntityType.SHEEP.create(level);
        final var fluffs = (Cat) EntityType.CAT.create(level);
        final var zombie = (Zombie) EntityType.ZOMBIE.create(level);
        final var core = (Warden) EntityType.WARDEN.create(level);
        try {
            sheep.getPersistentData().putString("AnotherScapeEarlyQuestAnimal", "fred_sheep_1");
            fluffs.getPersistentData().putBoolean("AnotherScapeGertrudesFluffs", true);
            // The zombie carries both quest tags, so passing it through the guard would mean the
            // tag alone grants the exemption. The assertion below requires the entity type to
            // matter as well.
            zombie.getPersistentData().putString("AnotherScapeEarlyQuestAnimal", "fred_sheep_1");
            zombie.getPersistentData().putBoolean("AnotherScapeGertrudesFluffs", true);
            // The explicit type argument lets the Sheep and the Cat share one list.
            for (var animal : List.<Animal>of(sheep, fluffs)) {
                animal.moveTo(0.5, 75, 0.5, 0, 0);
                for (boolean saved : List.of(false, true)) {
                    EntityJoinLevelEvent event = new EntityJoinLevelEvent(animal, level, saved);
                    NeoForge.EVENT_BUS.post(event);
                    h.assertFalse(event.isCanceled(), "Quest animal survives creation and reload");
                }
            }
            h.assertFalse(EarlyOsrsQuestNpcs.isAuthoredQuestAnimal(zombie),
                    "Wrong entity type cannot bypass guard");
            // Without the owner tag, a warden in the minigame level is not treated as the rift
            // boss core.
            h.assertFalse(OsrsVanillaMobSpawns.isQuestActor(SkillingBossEvents.MINIGAME_LEVEL, core),
                    "Ordinary Warden remains blocked in minigames");
            // Adding the owner UUID is what makes the same warden count as the minigame's boss
            // core.
            core.getPersistentData().putUUID("AnotherscapeRiftBossOwner", UUID.randomUUID());
            h.assertTrue(OsrsVanillaMobSpawns.isQuestActor(SkillingBossEvents.MINIGAME_LEVEL, core),
                    "The Convergence retains its explicitly authored Minecraft Core");
            // Each exemption is paired with one dimension, so the tagged warden is still rejected
            // on the map level.
            h.assertFalse(OsrsVanillaMobSpawns.isQuestActor(OsrsMapDimension.OSRS_LEVEL, core),
                    "Crossover boss exemption does not apply to the OSRS mainland");
            h.assertFalse(OsrsVanillaMobSpawns.isQuestActor(SkillingBossEvents.MINIGAME_LEVEL, sheep),
                    "Quest animal exemption is limited to its world");

            // Changing the tag to an id outside the known set removes the exemption, so the tag
            // value is checked, not only its presence.
            sheep.getPersistentData().putString("AnotherScapeEarlyQuestAnimal", "unknown_animal");
            h.assertFalse(EarlyOsrsQuestNpcs.isAuthoredQuestAnimal(sheep),
                    "Unknown quest ID cannot bypass guard");
        } finally {
            sheep.discard();
            fluffs.discard();
            zombie.discard();
            core.discard();
        }
        h.succeed();
    }

    /**
     * assertTrue throws when the level is missing, so callers never receive null.
     */
    private static ServerLevel osrsLevel(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS world exists");
        return level;
    }

    /**
     * The first point is on the surface at y 75. The second is underground at y -32, which is the
     * height OsrsWaterline uses for the underground surface block. The third converts a map
     * coordinate through OsrsMapData's centre helpers.
     */
    private static List<BlockPos> positions() {
        return List.of(new BlockPos(0, 75, 0), new BlockPos(0, -32, 0),
                new BlockPos(OsrsMapData.minecraftCenterX(3200), -32, OsrsMapData.minecraftCenterZ(9600)));
    }
}
