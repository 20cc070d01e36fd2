/*
 * Game tests for Slayer master eligibility and for where one master spawns. NPCs are created from
 * registry ids, and test players are given exact Slayer and Sailing experience through the player
 * helper. After SlayerTaskSystem.interact, the presence of the "AnotherscapeSlayerTask" tag in
 * persistent data shows whether a task was assigned. The tests check level thresholds, the
 * creative bypass, how an existing task is kept or left unchanged, and that the map placement for
 * "mortimer" has a floor.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.skill.SlayerTaskSystem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_slayer_masters")
@PrefixGameTestTemplate(false)
public final class SlayerMasterGameTests {

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void mortimerRequiresBothBaseLevelsExceptInCreative(
            GameTestHelper h) {
        // The NPC is only created, never added to the level; interact works on the detached
        // entity.
        OsrsNpcEntity mortimer = npc(h, "mortimer");
        h.assertTrue(SlayerTaskSystem.isSlayerMaster(mortimer),
                "Mortimer is a registered Slayer master");

        // Each pair is {slayer, sailing}, and every pair has at least one value below 70, so
        // survival mode must refuse a task.
        for (int[] levels : new int[][] {
                {1, 1}, {69, 70}, {70, 69}, {99, 69}, {69, 99}}) {
            FakePlayer player = player(h, levels[0], levels[1]);
            SlayerTaskSystem.interact(mortimer, player);
            h.assertFalse(
                    player.getPersistentData().contains(
                            "AnotherscapeSlayerTask"),
                    "Both levels are required: "
                            + levels[0] + "/" + levels[1]);
            // Creative lets the assignment through. The checks that follow show the bypass does
            // not write new levels into the earned skill data.
            player.setGameMode(GameType.CREATIVE);
            SlayerTaskSystem.interact(mortimer, player);
            h.assertTrue(
                    player.getPersistentData().contains(
                            "AnotherscapeSlayerTask"),
                    "Creative bypasses both Slayer and Sailing requirements");
            h.assertValueEqual(
                    SkillProgress.earnedLevel(player, "slayer"),
                    levels[0],
                    "Earned Slayer stays unchanged");
            h.assertValueEqual(
                    SkillProgress.earnedLevel(player, "sailing"),
                    levels[1],
                    "Earned Sailing stays unchanged");
            player.setGameMode(GameType.SURVIVAL);
            // The creative task is cleared first; otherwise the tag would still be present and the
            // survival check would prove nothing.
            player.getPersistentData().remove("AnotherscapeSlayerTask");
            SlayerTaskSystem.interact(mortimer, player);
            h.assertFalse(
                    player.getPersistentData().contains(
                            "AnotherscapeSlayerTask"),
                    "Leaving Creative restores the earned requirements");
        }

        FakePlayer eligible = player(h, 70, 70);
        SlayerTaskSystem.interact(mortimer, eligible);
        h.assertTrue(eligible.getPersistentData().contains(
                        "AnotherscapeSlayerTask"),
                "Exactly 70 Slayer and Sailing permits an assignment");
        // This is a copy, so later interactions that change the stored tag cannot also change the
        // snapshot being compared against.
        CompoundTag task = eligible.getPersistentData()
                .getCompound("AnotherscapeSlayerTask")
                .copy();
        SlayerTaskSystem.interact(mortimer, eligible);
        h.assertValueEqual(
                eligible.getPersistentData().getCompound(
                        "AnotherscapeSlayerTask"),
                task,
                "Checking progress retains the active assignment");

        // Remaining 0 marks a finished task. The 70/69 player fails the Sailing requirement, so
        // the interaction must leave the stored tag exactly as it was.
        task.putInt("Remaining", 0);
        FakePlayer locked = player(h, 70, 69);
        locked.getPersistentData().put("AnotherscapeSlayerTask", task.copy());
        SlayerTaskSystem.interact(mortimer, locked);
        h.assertValueEqual(
                locked.getPersistentData().getCompound(
                        "AnotherscapeSlayerTask"),
                task,
                "An ineligible interaction cannot claim or mutate a completed task");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void existingMastersUseWikiSlayerRequirements(GameTestHelper h) {
        OsrsNpcEntity duradel = npc(h, "duradel");
        // Sailing 99 with Slayer 49 shows that Sailing does not count toward this master's Slayer
        // threshold.
        FakePlayer below = player(h, 49, 99);
        SlayerTaskSystem.interact(duradel, below);
        h.assertFalse(below.getPersistentData().contains("AnotherscapeSlayerTask"),
                "Duradel rejects level 49 Slayer");

        // Sailing 1 shows that this master checks Slayer alone, accepting at exactly 50.
        FakePlayer eligible = player(h, 50, 1);
        SlayerTaskSystem.interact(duradel, eligible);
        h.assertTrue(eligible.getPersistentData().contains("AnotherscapeSlayerTask"),
                "Duradel accepts level 50 Slayer without a Sailing requirement");

        // Each listed master is expected to assign a task at Slayer 1 and Sailing 1.
        for (String id : List.of("turael", "spria", "mazchna", "vannaka", "chaeldar",
                "konar_quo_maten", "nieve", "steve")) {
            FakePlayer player = player(h, 1, 1);
            SlayerTaskSystem.interact(npc(h, id), player);
            h.assertTrue(player.getPersistentData().contains("AnotherscapeSlayerTask"),
                    id + " has no additional Slayer requirement");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void mortimerCavernPlacementHasGround(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        OsrsMapData map = OsrsMapData.forServer(server);
        // This is the chunk holding the block centre of map tile 2589,8614. The y value does not
        // affect ChunkPos.
        ChunkPos chunk = new ChunkPos(new BlockPos(
                OsrsMapData.minecraftCenterX(2589), 0,
                OsrsMapData.minecraftCenterZ(8614)));
        // Only the placements in that one chunk whose entity id is "mortimer" are kept, and the
        // test expects exactly one.
        List<OsrsMapNpcPlacements.Placement> placements =
                OsrsMapNpcPlacements.forServer(server).inChunk(chunk).stream()
                        .filter(p -> "mortimer".equals(p.entityId()))
                        .toList();
        h.assertValueEqual(placements.size(), 1,
                "Exactly one Mortimer slot at his Wiki cavern pin");
        OsrsMapNpcPlacements.Placement placement = placements.getFirst();
        h.assertTrue(map.isUndergroundMapCoordinate(
                        placement.spawnX(), placement.spawnY()),
                "Mortimer uses the cavern map");
        // spawnTop must return a finite value for the placement's plane and tile; a non-finite
        // result means no floor was found there.
        h.assertTrue(
                Double.isFinite(OsrsMapNpcPlacements.spawnTop(
                        map, placement.plane(),
                        placement.spawnX(), placement.spawnY())),
                "Mortimer has a supported spawn floor");
        h.succeed();
    }

    /**
     * The helper builds the nested tag AnotherscapeSkillProgress → Experience with each skill's
     * experience set to the exact amount for the requested level, so earnedLevel reads back that
     * level. It starts in survival mode.
     */
    private static FakePlayer player(GameTestHelper h, int slayer, int sailing) {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "SlayerMasterTest"));
        player.setGameMode(GameType.SURVIVAL);
        CompoundTag experience = new CompoundTag();
        experience.putLong("slayer", SkillsBookData.experienceForLevel(slayer));
        experience.putLong("sailing", SkillsBookData.experienceForLevel(sailing));
        CompoundTag progress = new CompoundTag();
        progress.put("Experience", experience);
        player.getPersistentData().put("AnotherscapeSkillProgress", progress);
        return player;
    }

    /**
     * The helper looks up the entity type "anotherscape:<id>" and casts the created entity to
     * OsrsNpcEntity, so an id whose entity is another class fails with a ClassCastException.
     */
    private static OsrsNpcEntity npc(GameTestHelper h, String id) {
        return (OsrsNpcEntity) ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.get(
                ResourceLocation.fromNamespaceAndPath("anotherscape", id)))
                .create(h.getLevel());
    }
}
