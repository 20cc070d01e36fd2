/*
 * GameTests that check the first raid handoff into the Zebak room: it must prepare its arrival
 * chunks and land players and the boss at their authored tiles. Each test uses a numbered group
 * raid level and records the entity UUIDs and materialized chunks that already exist. It asserts
 * the target chunks start cold, triggers preparation, and compares the newly materialized set with
 * the square computed by arrivalChunks. The party test drives ToaRaidFlow.tick from a prepared
 * threshold, forces the two fixture chunks, and polls once per tick until their entities load.
 * Cleanup discards every entity absent at the start, clears raid selections and unforces only the
 * chunks the test forced.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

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
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Proves Zebak's first handoff owns the entry and arrival buffers before movement becomes visible. */
@GameTestHolder("anotherscape_toa_zebak_entry")
@PrefixGameTestTemplate(false)
public final class ToaZebakEntryGameTests {
    private static final int ENTRY_X = 3935;
    private static final int ENTRY_Y = 5408;
    private static final int BOSS_X = 3928;
    private static final int BOSS_Y = 5408;
    private static final int PLANE = 1;
    /**
     * The tests require exact equality with what preparation materializes, so this must agree with
     * the radius the traversal code uses; a 73-block span covers five or six chunks per axis
     * depending on alignment.
     */
    private static final int ARRIVAL_RADIUS_BLOCKS = 36;
    /**
     * Persistent-data keys that the party test sets on each player before ticking the raid flow,
     * and that it reads back afterwards.
     */
    private static final String PHASE = "anotherscapeToaFlowPhase";
    private static final String ACTIVE_PATH = "anotherscapeToaActivePath";
    private static final String PUZZLE_PROGRESS = "anotherscapeToaPuzzleProgress";
    private static final String COOLDOWN = "anotherscapeToaTriggerCooldown";

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void coldZebakLandingPreparesTheFullArrivalBuffer(GameTestHelper h) {
        // Instance 3 gives this test its own level, separate from the party test's instance 4, so
        // the two tests check materialized chunks in different levels.
        ServerLevel level = level(h, 3);
        Set<UUID> initialEntities = entityIds(level);
        try {
            Set<Long> before = materializedChunks(level);
            Set<Long> expected = arrivalChunks(ENTRY_X, ENTRY_Y);
            // Fails early if any target chunk was already materialized, because the equality
            // checks below only hold from a cold start.
            for (long target : expected) {
                assertCold(h, before, new ChunkPos(target));
            }

            BlockPos landing = OsrsMapTraversal.tryPrepareCoordinate(level, ENTRY_X, ENTRY_Y, PLANE)
                    .orElseThrow(() -> new AssertionError("Zebak's authored entry must have a local floor"));
            assertLanding(h, level, landing, ENTRY_X, ENTRY_Y);
            // This is equality, not containment, so a missing chunk and an extra chunk both fail.
            h.assertValueEqual(newlyMaterialized(level, before), expected,
                    "A cold landing prepares every chunk in its full 36-block arrival buffer");
            assertLoadedBuffer(h, level, expected);

            // A second call on the warm buffer must return the same position and materialize
            // nothing new, so the difference from before still equals expected.
            h.assertValueEqual(OsrsMapTraversal.tryPrepareCoordinate(level, ENTRY_X, ENTRY_Y, PLANE).orElseThrow(),
                    landing, "Repeated preparation returns the same safe landing");
            h.assertValueEqual(newlyMaterialized(level, before), expected,
                    "Repeated preparation reuses the same complete buffer without adding chunks");
            h.succeed();
        } finally {
            // Runs even when an assertion fails, so entities spawned here do not stay in the
            // shared level.
            cleanup(level, initialEntities);
        }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void enteringZebakPreparesBothArrivalBuffersBeforeMovingParty(GameTestHelper h) {
        int instance = 4;
        ServerLevel level = level(h, instance);
        Set<UUID> initialEntities = entityIds(level);
        List<TestPlayer> party = new ArrayList<>();
        Set<ChunkPos> newlyForced = new HashSet<>();
        // Tracks who owns cleanup: once the delayed check is scheduled, that callback does the
        // cleanup, and the finally block must not discard the party before it runs.
        boolean awaitingEntities = false;
        try {
            TestPlayer entering = player(level, instance, "ZebakEntryTest");
            party.add(entering);
            party.add(player(level, instance, "ZebakPartyTest"));
            BlockPos threshold = OsrsMapTraversal
                    .tryPrepareCoordinate(level, 3955, 5278, 0)
                    .orElseThrow(() -> new AssertionError("Crondis's exit must have a local floor"));
            for (TestPlayer member : party) {
                CompoundTag state = member.getPersistentData();
                // Puts every member at phase 1, path 3 and puzzle progress 4 with no cooldown;
                // after one tick the test expects phase 2.
                state.putInt(PHASE, 1);
                state.putInt(ACTIVE_PATH, 3);
                state.putInt(PUZZLE_PROGRESS, 4);
                state.remove(COOLDOWN);
            }
            entering.absMoveTo(threshold.getX() + 0.5D, threshold.getY(), threshold.getZ() + 0.5D);
            entering.tickCount = 4;

            Set<Long> before = materializedChunks(level);
            Set<Long> expected = arrivalChunks(ENTRY_X, ENTRY_Y);
            // Union of the player and boss buffers; the two centres are 7 tiles apart on the same
            // row, so most chunks are shared and counted once by the set.
            expected.addAll(arrivalChunks(BOSS_X, BOSS_Y));
            for (long target : expected) {
                assertCold(h, before, new ChunkPos(target));
            }

            // A single tick on the entering player must move the whole party and prepare the
            // chunks synchronously, because the assertions follow with no delay.
            ToaRaidFlow.tick(entering);
            for (TestPlayer member : party) {
                h.assertValueEqual(member.getPersistentData().getInt(PHASE), 2,
                        "Every party member advances into Zebak's encounter");
                assertLanding(h, level, member.blockPosition(), ENTRY_X, ENTRY_Y);
                h.assertTrue(member.isAlive(), "Every party member remains alive after entry");
            }
            h.assertValueEqual(newlyMaterialized(level, before), expected,
                    "Boss entry prepares the complete union of player and boss arrival buffers synchronously");
            assertLoadedBuffer(h, level, expected);

            // Forces both fixture chunks so their entities can load. Chunks that were already
            // forced are not recorded, so cleanup will not unforce chunks this test did not force.
            Set<ChunkPos> chunks = Set.of(chunk(ENTRY_X, ENTRY_Y), chunk(BOSS_X, BOSS_Y));
            for (ChunkPos target : chunks) {
                if (!level.getForcedChunks().contains(target.toLong())) {
                    newlyForced.add(target);
                    level.setChunkForced(target.x, target.z, true);
                }
            }
            // Polls for up to 1000 ticks, one tick apart, which fits inside the 1200-tick timeout.
            h.runAfterDelay(1L, () -> assertTrackedBoss(h, level, chunks, newlyForced, initialEntities, party, 1000));
            awaitingEntities = true;
        } finally {
            if (!awaitingEntities) {
                cleanupParty(level, initialEntities, party, newlyForced);
            }
        }
    }

    private static void assertTrackedBoss(GameTestHelper h, ServerLevel level, Set<ChunkPos> chunks,
            Set<ChunkPos> newlyForced, Set<UUID> initialEntities, List<TestPlayer> party, int remainingTicks) {
        List<ChunkPos> pending = chunks.stream()
                .filter(target -> !level.areEntitiesLoaded(target.toLong()))
                .toList();
        // While chunks are pending, the check reschedules itself with one fewer tick. When the
        // budget reaches zero it falls through, so the assertion below reports the chunks that are
        // still pending.
        if (!pending.isEmpty() && remainingTicks > 0) {
            h.runAfterDelay(1L, () -> assertTrackedBoss(h, level, chunks, newlyForced, initialEntities, party,
                    remainingTicks - 1));
            return;
        }

        try {
            h.assertTrue(pending.isEmpty(), "Zebak's fixture chunks become entity-tracked: " + pending);
            List<OsrsNpcEntity> bosses = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                // Counts only Zebak NPCs tagged with this raid's id, so other NPCs and untagged
                // Zebak entities are not counted.
                if (entity instanceof OsrsNpcEntity npc
                        && npc.getType() == OsrsGeneratedContent.ZEBAK.get()
                        && RaidDestination.TOMBS_OF_AMASCUT.raidId()
                                .equals(npc.getPersistentData().getString("anotherscapeRaidId"))) {
                    bosses.add(npc);
                }
            }
            h.assertValueEqual(bosses.size(), 1, "The party transition spawns exactly one Zebak");
            OsrsNpcEntity boss = bosses.getFirst();
            assertLanding(h, level, boss.blockPosition(), BOSS_X, BOSS_Y);
            h.assertValueEqual(boss.getYRot(), -90.0F, "Zebak faces east toward the party");
            h.succeed();
        } finally {
            // Cleanup happens here rather than in the test method, because that method has already
            // returned before this callback runs.
            cleanupParty(level, initialEntities, party, newlyForced);
        }
    }

    private static void cleanupParty(ServerLevel level, Set<UUID> initialEntities,
            List<TestPlayer> party, Set<ChunkPos> newlyForced) {
        for (TestPlayer player : party) {
            // Clears each player's raid selection before discarding it, so the assignment made in
            // player() does not persist.
            RaidDimension.clearSelection(player);
            player.discard();
        }
        cleanup(level, initialEntities);
        newlyForced.forEach(target -> level.setChunkForced(target.x, target.z, false));
    }

    private static ServerLevel level(GameTestHelper h, int instance) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(instance));
        h.assertTrue(level != null, "The isolated ToA test instance exists");
        return level;
    }

    private static TestPlayer player(ServerLevel level, int instance, String name) {
        TestPlayer player = new TestPlayer(level, name);
        RaidDimension.assignSelection(player, RaidDestination.TOMBS_OF_AMASCUT, instance);
        level.addNewPlayer(player);
        ToaRaidFlow.begin(player);
        return player;
    }

    /**
     * Requires X and Z to be the centre block of the authored tile and the feet to sit above the
     * reconstructed surface for PLANE at that column. The check also needs hasRoom, and it applies
     * PLANE to the boss as well.
     */
    private static void assertLanding(GameTestHelper h, ServerLevel level, BlockPos feet, int osrsX, int osrsY) {
        h.assertValueEqual(feet.getX(), OsrsMapData.minecraftCenterX(osrsX),
                "The arrival retains its authored X coordinate");
        h.assertValueEqual(feet.getZ(), OsrsMapData.minecraftCenterZ(osrsY),
                "The arrival retains its authored Y coordinate");
        int floor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()), PLANE, feet.getX(), feet.getZ());
        h.assertTrue(feet.getY() > floor, "The arrival stands above Zebak's plane-one floor");
        h.assertTrue(OsrsMapTraversal.hasRoom(level, feet), "The arrival has solid support and clear feet/head space");
    }

    private static ChunkPos chunk(int x, int y) {
        // Uses floorDiv so negative block coordinates fall in the right chunk: block -1 maps to
        // chunk -1, not 0.
        return new ChunkPos(Math.floorDiv(OsrsMapData.minecraftCenterX(x), 16),
                Math.floorDiv(OsrsMapData.minecraftCenterZ(y), 16));
    }

    private static Set<Long> arrivalChunks(int osrsX, int osrsY) {
        int blockX = OsrsMapData.minecraftCenterX(osrsX);
        int blockZ = OsrsMapData.minecraftCenterZ(osrsY);
        Set<Long> result = new HashSet<>();
        // Collects every chunk touched by the square reaching 36 blocks each way from the centre
        // block, inclusive; a centre at block 100 spans blocks 64..136, which are chunks 4..8.
        for (int x = Math.floorDiv(blockX - ARRIVAL_RADIUS_BLOCKS, 16);
                x <= Math.floorDiv(blockX + ARRIVAL_RADIUS_BLOCKS, 16); x++) {
            for (int z = Math.floorDiv(blockZ - ARRIVAL_RADIUS_BLOCKS, 16);
                    z <= Math.floorDiv(blockZ + ARRIVAL_RADIUS_BLOCKS, 16); z++) {
                result.add(ChunkPos.asLong(x, z));
            }
        }
        return result;
    }

    private static void assertLoadedBuffer(GameTestHelper h, ServerLevel level, Set<Long> chunks) {
        for (long position : chunks) {
            ChunkPos target = new ChunkPos(position);
            // getChunkNow returns null for a chunk that is not fully loaded, so this checks
            // loading without causing a load.
            h.assertTrue(level.getChunkSource().getChunkNow(target.x, target.z) != null,
                    "Prepared arrival buffer is immediately loaded at " + target);
        }
    }

    private static Set<Long> materializedChunks(ServerLevel level) {
        // Reads the saved data by serializing it and taking its MaterializedChunks long array; the
        // returned set is a new HashSet that callers may change.
        CompoundTag progress = OsrsMapChunkSavedData.get(level).save(new CompoundTag(), level.registryAccess());
        Set<Long> chunks = new HashSet<>();
        for (long position : progress.getLongArray("MaterializedChunks")) {
            chunks.add(position);
        }
        return chunks;
    }

    private static Set<Long> newlyMaterialized(ServerLevel level, Set<Long> before) {
        Set<Long> added = materializedChunks(level);
        // Set difference: the chunks materialized since the before snapshot was taken.
        added.removeAll(before);
        return added;
    }

    private static void assertCold(GameTestHelper h, Set<Long> before, ChunkPos target) {
        h.assertFalse(before.contains(target.toLong()),
                "The regression needs a fresh GameTest world: target chunk is already materialized " + target);
    }

    private static Set<UUID> entityIds(ServerLevel level) {
        Set<UUID> result = new HashSet<>();
        for (Entity entity : level.getAllEntities()) {
            result.add(entity.getUUID());
        }
        return result;
    }

    private static void cleanup(ServerLevel level, Set<UUID> initialEntities) {
        List<Entity> added = new ArrayList<>();
        // Entities are collected first and discarded afterwards, so the level's entity iteration
        // is not changed while it runs.
        for (Entity entity : level.getAllEntities()) {
            if (!initialEntities.contains(entity.getUUID())) {
                added.add(entity);
            }
        }
        added.forEach(Entity::discard);
    }

    /**
     * A fake player that never reports creative mode; its teleport ignores the level argument and
     * becomes a position move in its current level.
     */
    private static final class TestPlayer extends FakePlayer {
        private TestPlayer(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
        }

        @Override
        public boolean isCreative() {
            return false;
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            absMoveTo(x, y, z, yaw, pitch);
        }
    }
}
