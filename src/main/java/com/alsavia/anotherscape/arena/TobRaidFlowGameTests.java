/*
 * Game tests run the Theatre raid flow in group raid level 4, not in the test's own structure
 * level. The roster test force-loads the chunks around six room anchors and waits until they are
 * loaded. It then asks RaidDimension to spawn the bosses and checks each boss's type, room bounds
 * and stage tag. The player tests assign fake players to the instance and write stage and
 * started-stage tags into their persistent data. They then call TobRaidFlow or RaidRewards and
 * assert on where each player was teleported and which tags changed. Each test undoes its own
 * setup in a finally block before succeed, so a failed assertion still leaves the shared raid
 * level clean.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_raid_flow")
@PrefixGameTestTemplate(false)
public final class TobRaidFlowGameTests {
    /**
     * Index into the group raid levels that every test uses; it is also passed as the instance
     * number when a player's raid selection is assigned.
     */
    private static final int INSTANCE = 4;
    private static final String STAGE = "anotherscapeTobCurrentStage";
    /**
     * Bitmask of started stages: bit n marks stage n, so 1 << 3 (8) marks stage 3 and 0b100000
     * (32) marks stage 5.
     */
    private static final String STARTED = "anotherscapeTobStartedStages";

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void theatreRosterSpawnsInsideAllSixAuthoredRooms(GameTestHelper h) {
        ServerLevel level = raidLevel(h);
        // OSRS tile x/y of one point per room, in the same stage order as the boss types below.
        int[][] anchors = {
                {3164, 4446}, {3298, 4444}, {3295, 4247},
                {3279, 4327}, {3168, 4387}, {3168, 4326}
        };
        // Each anchor becomes a 3x3 square of chunks around its converted block position. That is
        // at most 54 chunks, and the set drops any that overlap.
        Set<ChunkPos> chunks = new HashSet<>();
        for (int[] anchor : anchors) {
            ChunkPos center = new ChunkPos(new BlockPos(
                    OsrsMapData.minecraftCenterX(anchor[0]), 90,
                    OsrsMapData.minecraftCenterZ(anchor[1])));
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    chunks.add(new ChunkPos(center.x + dx, center.z + dz));
                }
            }
        }
        // Forcing the chunks makes them load so their entities can be inspected. The finally block
        // below releases them again.
        chunks.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, true));
        awaitRosterChunks(h, level, chunks, 1000);
    }

    /**
     * Polls once per tick by rescheduling itself through runAfterDelay instead of blocking, for up
     * to 1000 retries inside the 1200-tick timeout. When retries run out it carries on with ready
     * false, so the assertion fails with a message and cleanup still runs.
     */
    private static void awaitRosterChunks(
            GameTestHelper h, ServerLevel level, Set<ChunkPos> chunks, int remaining) {
        boolean ready = chunks.stream()
                .allMatch(chunk -> level.areEntitiesLoaded(chunk.toLong()));
        if (!ready && remaining > 0) {
            h.runAfterDelay(1, () -> awaitRosterChunks(h, level, chunks, remaining - 1));
            return;
        }
        // UUIDs recorded before the spawn call, so cleanup discards only the Theatre NPCs this
        // test created.
        Set<UUID> previous = new HashSet<>();
        level.getAllEntities().forEach(entity -> previous.add(entity.getUUID()));
        try {
            h.assertTrue(ready, "Theatre roster chunks finish loading");
            // The boss spawning under test happens inside this call, and the call must report
            // success.
            h.assertTrue(RaidDimension.ensureCacheTheatreBosses(level),
                    "All six encounter floors resolve locally before spawning");
            List<EntityType<OsrsNpcEntity>> types = List.of(
                    OsrsGeneratedContent.THE_MAIDEN_OF_SUGADINTI.get(),
                    OsrsGeneratedContent.PESTILENT_BLOAT.get(),
                    OsrsGeneratedContent.NYLOCAS_VASILIAS.get(),
                    OsrsGeneratedContent.SOTETSEG.get(),
                    OsrsGeneratedContent.XARPUS_FEEDING.get(),
                    OsrsGeneratedContent.VERZIK_PHASE1.get());
            // Rows are {minX, minY, maxX, maxY} in OSRS tiles, indexed by stage. For example,
            // stage 0 must fall within x 3160..3185 and y 4435..4458, which contains anchor 0 at
            // (3164, 4446).
            int[][] bounds = {
                    {3160, 4435, 3185, 4458}, {3288, 4434, 3307, 4454},
                    {3287, 4238, 3305, 4257}, {3271, 4308, 3284, 4334},
                    {3158, 4379, 3178, 4397}, {3155, 4302, 3182, 4330}};
            // Counts only NPCs of one of the six boss types that carry the Theatre raid id, so
            // NPCs from other raids are not counted.
            List<OsrsNpcEntity> bosses = new ArrayList<>();
            level.getAllEntities().forEach(entity -> {
                if (entity instanceof OsrsNpcEntity npc
                        && types.contains(npc.getType())
                        && RaidDestination.THEATRE_OF_BLOOD.raidId().equals(
                        npc.getPersistentData().getString("anotherscapeRaidId"))) {
                    bosses.add(npc);
                }
            });
            h.assertValueEqual(bosses.size(), 6, "Exactly one encounter boss per Theatre room");
            for (int stage = 0; stage < types.size(); stage++) {
                // Copied into an effectively final local because the filter lambda can't capture
                // the loop variable.
                int index = stage;
                List<OsrsNpcEntity> matches = bosses.stream()
                        .filter(npc -> npc.getType() == types.get(index)).toList();
                h.assertValueEqual(matches.size(), 1, "Unique boss for stage " + stage);
                OsrsNpcEntity boss = matches.getFirst();
                int x = OsrsMapData.osrsX(boss.blockPosition().getX());
                // The OSRS second coordinate comes from Minecraft Z, not Y.
                int y = OsrsMapData.osrsY(boss.blockPosition().getZ());
                // The getY check catches a boss that spawned inside its bounds but fell below the
                // world floor.
                h.assertTrue(x >= bounds[stage][0] && x <= bounds[stage][2]
                                && y >= bounds[stage][1] && y <= bounds[stage][3]
                                && boss.getY() > level.getMinBuildHeight(),
                        "Boss " + stage + " stays on the floor inside its own room");
                h.assertValueEqual(boss.getPersistentData().getInt("anotherscapeRaidStage"),
                        stage, "Boss advances only its own room");
            }
        } finally {
            // Discards only Theatre NPCs that were absent from the snapshot, then un-forces every
            // chunk, whether or not the assertions passed.
            List<OsrsNpcEntity> fixtures = new ArrayList<>();
            level.getAllEntities().forEach(entity -> {
                if (entity instanceof OsrsNpcEntity npc && !previous.contains(npc.getUUID())
                        && RaidDestination.THEATRE_OF_BLOOD.raidId().equals(
                        npc.getPersistentData().getString("anotherscapeRaidId"))) {
                    fixtures.add(npc);
                }
            });
            fixtures.forEach(Entity::discard);
            chunks.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
        }
        // Reached only when no assertion threw.
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void allTheatreRoomsHaveLocalStagingAndInteriorLandings(GameTestHelper h) {
        ServerLevel level = raidLevel(h);
        // TestPlayer records each teleport, so arrivalLevel shows whether a call moved the player
        // and to which level.
        TestPlayer player = new TestPlayer(level);
        RaidDimension.assignSelection(player, RaidDestination.THEATRE_OF_BLOOD, INSTANCE);
        try {
            // Stages 0 to 5 inclusive, one per room.
            for (int stage = 0; stage <= 5; stage++) {
                player.getPersistentData().putInt(STAGE, stage);
                // Reset before each call so a teleport from the previous stage can't satisfy this
                // stage's assertion.
                player.arrivalLevel = null;
                TobRaidFlow.returnToCurrentStaging(player);
                h.assertTrue(player.arrivalLevel == level,
                        "Room " + stage + " has a local staging floor");
                h.assertTrue(TobRaidFlow.isValidStagingArrival(stage,
                                OsrsMapData.osrsX(player.blockPosition().getX()),
                                OsrsMapData.osrsY(player.blockPosition().getZ())),
                        "Room " + stage + " remains on its correct barrier side");
                // Zeroed before each doorway call so every stage's interaction starts from the
                // same cooldown state.
                player.getPersistentData().putLong("anotherscapeTobPassageCooldown", 0L);
                player.arrivalLevel = null;
                // The doorway id is built from the stage, for example "entrance_3" for stage 3.
                h.assertTrue(TobRaidFlow.interactDoorway(player, "entrance_" + stage),
                        "Room entrance is handled");
                h.assertTrue(player.arrivalLevel == level && TobRaidFlow.isStageActive(player, stage),
                        "Room " + stage + " can be entered and started through its doorway");
            }
        } finally {
            RaidDimension.clearSelection(player);
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void theatreRespawnSpectatesInTheAssignedInstance(GameTestHelper h) {
        ServerLevel level = raidLevel(h);
        TestPlayer survivor = new TestPlayer(level);
        // The clone starts in the test's own level, standing in for the respawn world, while the
        // survivor stays in the raid level.
        TestPlayer clone = new TestPlayer(h.getLevel());
        RaidDimension.assignSelection(survivor, RaidDestination.THEATRE_OF_BLOOD, INSTANCE);
        RaidDimension.assignSelection(clone, RaidDestination.THEATRE_OF_BLOOD, INSTANCE);
        // The survivor is at stage 3 with only bit 3 set in the started mask and is added to the
        // raid level, so it counts as a living teammate in a fight already under way.
        survivor.getPersistentData().putInt(STAGE, 3);
        survivor.getPersistentData().putInt(STARTED, 1 << 3);
        level.addNewPlayer(survivor);
        // The saved state comes from the survivor and is resumed on the clone with false as the
        // third argument.
        CompoundTag saved = TobRaidFlow.saveDeathState(survivor);
        try {
            h.assertTrue(TobRaidFlow.resumeAfterDeath(clone, saved, false),
                    "A surviving teammate allows spectating");
            h.assertTrue(clone.arrivalLevel == level,
                    "The clone leaves the respawn world for its assigned Theatre instance");
            h.assertValueEqual(clone.getPersistentData().getInt("anotherscapeTobSpectatingStage"), 3,
                    "The active boss remains spectator-gated");
            // Although the clone spectates stage 3, that stage must not count as active for it.
            h.assertFalse(TobRaidFlow.isStageActive(clone, 3),
                    "A dead raider cannot rejoin an unfinished boss");
        } finally {
            RaidDimension.clearSelection(survivor);
            RaidDimension.clearSelection(clone);
            survivor.discard();
            clone.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void deathScreenFinishersKeepTheirChestAndExactRolledRewards(GameTestHelper h) {
        ServerLevel level = raidLevel(h);
        TestPlayer survivor = new TestPlayer(level);
        TestPlayer dead = new TestPlayer(level);
        TestPlayer clone = new TestPlayer(h.getLevel());
        OsrsNpcEntity boss = OsrsGeneratedContent.VERZIK_PHASE3.get().create(level);
        h.assertTrue(boss != null, "Verzik final form exists");
        // Both raiders are placed at stage 5 with only bit 5 started and added to the raid level.
        // Setting dead's health to 0 afterwards puts it on the death screen.
        for (TestPlayer player : new TestPlayer[] { survivor, dead }) {
            RaidDimension.assignSelection(player, RaidDestination.THEATRE_OF_BLOOD, INSTANCE);
            player.getPersistentData().putInt(STAGE, 5);
            player.getPersistentData().putInt(STARTED, 0b100000);
            level.addNewPlayer(player);
        }
        dead.setHealth(0);
        // The boss is only created, never added to the level, and is tagged as the stage-5 Theatre
        // boss for the drop capture below.
        boss.getPersistentData().putString("anotherscapeRaidId", RaidDestination.THEATRE_OF_BLOOD.raidId());
        boss.getPersistentData().putInt("anotherscapeRaidStage", 5);
        try {
            RaidRewards.completeRaid(level, RaidDestination.THEATRE_OF_BLOOD);
            h.assertTrue(RaidRewards.isComplete(dead, RaidDestination.THEATRE_OF_BLOOD),
                    "A dead party member receives completion before respawning");
            // A null arrivalLevel means the dead player was not teleported at all.
            h.assertTrue(dead.arrivalLevel == null && survivor.arrivalLevel == level,
                    "Only living finishers teleport while the death screen is open");
            String slot = "anotherscapeTobRewardChestSlot";
            h.assertTrue(dead.getPersistentData().getInt(slot) != survivor.getPersistentData().getInt(slot),
                    "The death-screen participant has a distinct Monumental chest");
            ArrayList<ItemEntity> drops = new ArrayList<>();
            // One stack of 7 diamonds. The capture must remove it from the list, so an empty list
            // shows the drops were taken.
            drops.add(new ItemEntity(level, 0, 80, 0, new ItemStack(Items.DIAMOND, 7)));
            RaidRewards.captureFinalBossDrops(new LivingDropsEvent(
                    boss, level.damageSources().generic(), drops, false));
            h.assertTrue(drops.isEmpty(), "Final boss drops are captured once");
            // Copied so the comparison after copyRewards uses a snapshot taken before the clone
            // exists.
            CompoundTag rewards = dead.getPersistentData()
                    .getCompound("AnotherscapeRaidRewards").copy();
            h.assertFalse(rewards.isEmpty(), "The dead participant receives the original reward roll");
            // The clone must end up with the same completion, chest slot and reward compound as
            // the dead player.
            RaidRewards.copyRewards(dead, clone);
            h.assertTrue(RaidRewards.isComplete(clone, RaidDestination.THEATRE_OF_BLOOD)
                            && rewards.equals(clone.getPersistentData()
                            .getCompound("AnotherscapeRaidRewards"))
                            && clone.getPersistentData().getInt(slot)
                            == dead.getPersistentData().getInt(slot),
                    "Clone preserves completion, assigned chest and exact loot without another roll");
        } finally {
            RaidDimension.clearSelection(survivor);
            RaidDimension.clearSelection(dead);
            RaidDimension.clearSelection(clone);
            survivor.discard();
            dead.discard();
            clone.discard();
            boss.discard();
        }
        h.succeed();
    }

    /**
     * The assertion throws when the level is missing, so callers always receive a non-null level.
     */
    private static ServerLevel raidLevel(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(
                OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "Theatre test instance is available");
        return level;
    }

    /**
     * Replaces real teleportation: teleportTo stores the target level and moves the player within
     * its current level through absMoveTo. A null arrivalLevel therefore means no teleport
     * happened since the last reset.
     */
    private static final class TestPlayer extends FakePlayer {
        private ServerLevel arrivalLevel;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "TobFlowTest"));
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z,
                float yaw, float pitch) {
            arrivalLevel = level;
            absMoveTo(x, y, z, yaw, pitch);
        }
    }
}
