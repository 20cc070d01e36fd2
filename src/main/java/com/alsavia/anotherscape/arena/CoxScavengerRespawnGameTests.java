/*
 * Drives every authored scavenger slot in one Chambers raid level through three deaths and
 * respawns, then checks that a saved countdown survives reload and that a run reset retires every
 * slot. The test method resolves each slot's home and force-loads both the home chunk and the
 * chunk 48 blocks east. awaitFixtureChunks then polls once per tick until those chunks tick
 * entities, and only then hands off to exerciseScavengerLifecycle. The lifecycle and the
 * save/reset checks share the slot table, the ensure and slotNpcs helpers, and the deadline tag,
 * which they always write relative to overworld game time. Chunks that this test forced are
 * unforced afterwards, and stage NPCs are removed both before and after the lifecycle run.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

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
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox_scavengers")
@PrefixGameTestTemplate(false)
public final class CoxScavengerRespawnGameTests {
    /**
     * Persistent-data key holding the absolute game time at which a dead scavenger's corpse
     * retires and its slot respawns. The test overwrites it to jump straight to any point in the
     * countdown.
     */
    private static final String DEADLINE = "anotherscapeRespawnAtGameTime";
    /**
     * Index into GROUP_RAID_LEVELS that selects which raid level hosts the fixture.
     */
    private static final int INSTANCE = 0;
    /**
     * Each entry is stage, slot within that stage, x, y and plane. Stages 2, 8 and 14 hold two
     * slots each, so distinct slots in one stage are told apart. The stage 7 entry gets special
     * handling, and the save/reset check reuses the first entry.
     */
    private static final List<Spawn> SPAWNS = List.of(
            new Spawn(2, 0, 3281, 5235, 0),
            new Spawn(2, 1, 3273, 5233, 0),
            new Spawn(7, 0, 3318, 5396, 0),
            new Spawn(8, 0, 3345, 5235, 0),
            new Spawn(8, 1, 3350, 5230, 0),
            new Spawn(14, 0, 3271, 5235, 1),
            new Spawn(14, 1, 3274, 5232, 1));

    /**
     * The 1,200-tick timeout leaves room for up to 1,000 ticks of chunk waiting plus the lifecycle
     * run.
     */
    @GameTest(template = "pvm_empty", batch = "cox_scavenger_respawns", timeoutTicks = 1_200)
    public static void everyScavengerSlotRespawnsRepeatedlyUntilRunReset(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "Independent Chambers instance exists");
        Set<ChunkPos> chunks = new HashSet<>();
        for (Spawn spawn : SPAWNS) {
            BlockPos home = OsrsMapTraversal.prepareCoxCoordinate(
                    level, spawn.stage(), spawn.x(), spawn.y(), spawn.plane());
            chunks.add(new ChunkPos(home));
            // The lifecycle moves each NPC 48.5 blocks east of home before it dies, so that chunk
            // must be loaded too. The set collapses slots that share a chunk.
            chunks.add(new ChunkPos(home.offset(48, 0, 0)));
        }
        Set<ChunkPos> newlyForced = new HashSet<>();
        for (ChunkPos chunk : chunks) {
            // Only chunks that were not already forced are recorded, so cleanup releases just what
            // this test added.
            if (!level.getForcedChunks().contains(chunk.toLong())) {
                newlyForced.add(chunk);
                level.setChunkForced(chunk.x, chunk.z, true);
            }
        }
        awaitFixtureChunks(h, level, chunks, newlyForced, 1_000);
    }

    private static void awaitFixtureChunks(
            GameTestHelper h, ServerLevel level, Set<ChunkPos> chunks,
            Set<ChunkPos> newlyForced, int remainingTicks) {
        // A chunk stays pending until its entities are loaded and its centre column (block x+8, y
        // 90, z+8) is entity-ticking. Otherwise a moved NPC would not tick or show up in slotNpcs.
        List<ChunkPos> pending = chunks.stream()
                .filter(chunk -> !level.areEntitiesLoaded(chunk.toLong())
                        || !level.isPositionEntityTicking(new BlockPos(
                        chunk.getMinBlockX() + 8, 90, chunk.getMinBlockZ() + 8)))
                .toList();
        // Reschedules itself one tick later with one fewer remaining. Once the budget reaches 0,
        // it falls through so the assertion below fails and names the still-pending chunks.
        if (!pending.isEmpty() && remainingTicks > 0) {
            h.runAfterDelay(1, () -> awaitFixtureChunks(
                    h, level, chunks, newlyForced, remainingTicks - 1));
            return;
        }
        // The finally releases the forced chunks even when an assertion throws.
        try {
            h.assertTrue(pending.isEmpty(),
                    "Scavenger home and roaming chunks finish entity loading: " + pending);
            exerciseScavengerLifecycle(h, level);
        } finally {
            newlyForced.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
        }
    }

    private static void exerciseScavengerLifecycle(GameTestHelper h, ServerLevel level) {
        // Clears leftover stage NPCs so the first ensure for each slot yields a fresh scavenger of
        // the current run.
        RaidDimension.removeCoxStageNpcs(level);
        try {
            for (Spawn spawn : SPAWNS) {
                OsrsNpcEntity npc = ensure(level, spawn);
                h.assertTrue(npc != null, "The authored scavenger spawns");
                BlockPos home = npc.blockPosition();
                // The run id of the first life; every replacement must carry the same one.
                UUID run = npc.getPersistentData().getUUID("anotherscapeCoxRun");
                assertIdentity(h, npc, spawn, home, run);
                // Stage 7 loses its respawn tags before its first death. assertIdentity later
                // demands those tags on every replacement, so the death handling must re-establish
                // them for this room.
                if (spawn.stage() == 7) {
                    clearRespawn(npc);
                }
                // Three cycles prove that respawning repeats rather than happening only once.
                for (int cycle = 0; cycle < 3; cycle++) {
                    // Disables AI and gravity so the NPC stays where it is placed.
                    freeze(npc);
                    // Puts the corpse in the eastern forced chunk. The later home check then shows
                    // that the replacement appears at the saved home, not at the death spot.
                    npc.setPos(home.getX() + 48.5, home.getY(), home.getZ() + 0.5);
                    h.assertTrue(slotNpcs(level, spawn).contains(npc),
                            "The roaming scavenger remains in an entity-tracked fixture chunk");
                    npc.setHealth(0.0F);
                    h.assertTrue(CoxRaidFlow.onNpcDeath(npc),
                            "Chambers handles scavenger deaths, including the thieving room");
                    // One tick after death lets the NPC start its countdown, which must be the
                    // full 600 ticks.
                    npc.tick();
                    h.assertValueEqual(npc.respawnRemainingTicks(), 600L,
                            "Every new death starts a full thirty-second countdown");
                    // Checks a full wait, a mid-wait and one tick before the deadline. No game
                    // time passes inside this callback, so deadline now+275 must read back as
                    // exactly 275 remaining.
                    for (int remaining : new int[] {600, 275, 1}) {
                        npc.getPersistentData().putLong(DEADLINE, now(level) + remaining);
                        // Three reentries in a row must each return the same corpse without
                        // changing its countdown or adding a scavenger.
                        for (int reentry = 0; reentry < 3; reentry++) {
                            h.assertTrue(ensure(level, spawn) == npc,
                                    "Room reentry retains the distant corpse's authored slot");
                            npc.tick();
                            h.assertValueEqual(npc.respawnRemainingTicks(), (long) remaining,
                                    "Reentry neither restarts nor skips the respawn wait");
                            h.assertValueEqual(slotNpcs(level, spawn).size(), 1,
                                    "No second scavenger appears while the slot awaits respawn");
                            h.assertFalse(npc.isRemoved(),
                                    "The corpse remains until its deadline");
                        }
                    }
                    UUID spentLife = npc.getUUID();
                    // A deadline equal to the current time expires on the very next tick.
                    npc.getPersistentData().putLong(DEADLINE, now(level));
                    npc.tick();
                    h.assertTrue(npc.isRemoved(),
                            "The spent corpse retires at its deadline");
                    List<OsrsNpcEntity> replacements = slotNpcs(level, spawn);
                    h.assertValueEqual(replacements.size(), 1,
                            "Exactly one new life takes over the authored slot");
                    // The replacement becomes the subject of the next cycle.
                    npc = replacements.getFirst();
                    h.assertFalse(npc.getUUID().equals(spentLife),
                            "Respawn creates a distinct scavenger life");
                    h.assertValueEqual(npc.getHealth(), npc.getMaxHealth(),
                            "The replacement starts at full health");
                    h.assertFalse(npc.getPersistentData().contains(DEADLINE),
                            "The replacement cannot inherit its previous life's expired deadline");
                    assertIdentity(h, npc, spawn, home, run);
                    h.assertTrue(ensure(level, spawn) == npc,
                            "Room reentry also retains the living replacement");
                }
            }
            assertSavedCountdownAndReset(h, level);
        } finally {
            // Removing stage NPCs in a finally keeps later tests from seeing leftover scavengers.
            RaidDimension.removeCoxStageNpcs(level);
        }
        // Reached only when no assertion has thrown.
        h.succeed();
    }

    /**
     * Kills the first slot's scavenger and saves it with 275 ticks left. It then restores a copy
     * into the level, resets the run and replays the old save to check that it is rejected.
     */
    private static void assertSavedCountdownAndReset(
            GameTestHelper h, ServerLevel level) {
        Spawn spawn = SPAWNS.getFirst();
        OsrsNpcEntity original = ensure(level, spawn);
        freeze(original);
        original.setHealth(0.0F);
        // Ticks after death so the countdown state exists before the deadline is overwritten.
        original.tick();
        original.getPersistentData().putLong(DEADLINE, now(level) + 275L);
        CompoundTag saved = original.saveWithoutId(new CompoundTag());
        // Discards the original so the restored copy is the only entity in the slot.
        original.discard();
        OsrsNpcEntity restored = (OsrsNpcEntity) OsrsGeneratedContent.SCAVENGER_BEAST_CM.get().create(level);
        h.assertTrue(restored != null, "Saved scavenger can be restored");
        restored.load(saved);
        h.assertTrue(level.addFreshEntity(restored),
                "The current run accepts its saved corpse");
        restored.tick();
        h.assertValueEqual(restored.respawnRemainingTicks(), 275L,
                "Saving and reloading preserves the outstanding countdown");
        h.assertTrue(ensure(level, spawn) == restored,
                "Room reentry adopts the loaded corpse without making another scavenger");
        // A snapshot still carrying the old run id, replayed after the reset to mimic a stale
        // chunk loading.
        CompoundTag pending = restored.saveWithoutId(new CompoundTag());
        UUID oldRun = restored.getPersistentData().getUUID("anotherscapeCoxRun");
        RaidDimension.removeCoxStageNpcs(level);
        h.assertTrue(restored.isRemoved(),
                "Reset retires a scavenger with a pending respawn");
        for (Spawn slot : SPAWNS) {
            h.assertTrue(slotNpcs(level, slot).isEmpty(),
                    "Reset retires every scavenger slot");
        }
        // After the reset, ensure must create a scavenger under a new run id.
        OsrsNpcEntity fresh = ensure(level, spawn);
        h.assertFalse(fresh.getPersistentData().getUUID("anotherscapeCoxRun").equals(oldRun),
                "The next run has a different roster identity");
        OsrsNpcEntity stale = (OsrsNpcEntity) OsrsGeneratedContent.SCAVENGER_BEAST_CM.get().create(level);
        h.assertTrue(stale != null, "Old saved scavenger can be inspected");
        stale.load(pending);
        // The third argument marks the entity as loaded from disk. The handler is called directly,
        // so the entity is never actually added to the level.
        EntityJoinLevelEvent reload = new EntityJoinLevelEvent(stale, level, true);
        RaidEvents.onEntityJoinLevel(reload);
        h.assertTrue(reload.isCanceled() && stale.isRemoved(),
                "A pending old-run corpse is rejected when its chunk loads after reset");
        h.assertFalse(CoxRaidFlow.configureScavengerRespawn(stale),
                "An obsolete run cannot regain respawn ownership");
        h.assertValueEqual(slotNpcs(level, spawn).size(), 1,
                "Only the new run's scavenger owns the slot after an old chunk reload");
    }

    /**
     * Checks everything a life must inherit from its slot: type, block position equal to home,
     * stage, slot and run tags, current-run membership, the respawn flag, the 600-tick delay and
     * the saved home coordinates.
     */
    private static void assertIdentity(
            GameTestHelper h, OsrsNpcEntity npc, Spawn spawn,
            BlockPos home, UUID run) {
        CompoundTag tag = npc.getPersistentData();
        h.assertTrue(npc.getType() == OsrsGeneratedContent.SCAVENGER_BEAST_CM.get(),
                "Respawn retains the scavenger type");
        h.assertValueEqual(npc.blockPosition(), home,
                "Respawn returns to the authored home");
        h.assertValueEqual(tag.getInt("anotherscapeRaidStage"), spawn.stage(),
                "The replacement retains its raid stage");
        h.assertValueEqual(tag.getInt("anotherscapeCoxSpawnSlot"), spawn.slot(),
                "The replacement retains its authored spawn slot");
        h.assertValueEqual(tag.getUUID("anotherscapeCoxRun"), run,
                "The replacement retains its raid run");
        h.assertTrue(RaidDimension.isCurrentCoxRun(npc),
                "The replacement remains part of the current Chambers run");
        h.assertTrue(tag.getBoolean("anotherscapeSlayerRespawn"),
                "The replacement remains eligible for another respawn");
        h.assertValueEqual(tag.getInt("anotherscapeRespawnDelayTicks"), 600,
                "The replacement retains the thirty-second respawn delay");
        h.assertValueEqual(new BlockPos(
                tag.getInt("anotherscapeSlayerRespawnX"),
                tag.getInt("anotherscapeSlayerRespawnY"),
                tag.getInt("anotherscapeSlayerRespawnZ")), home,
                "The replacement retains the saved home for its next death");
    }

    /**
     * Strips the respawn settings so the death path has to supply them again.
     */
    private static void clearRespawn(OsrsNpcEntity npc) {
        CompoundTag tag = npc.getPersistentData();
        tag.remove("anotherscapeSlayerRespawn");
        tag.remove("anotherscapeSlayerRespawnType");
        tag.remove("anotherscapeSlayerRespawnX");
        tag.remove("anotherscapeSlayerRespawnY");
        tag.remove("anotherscapeSlayerRespawnZ");
        tag.remove("anotherscapeSlayerRespawnYaw");
        tag.remove("anotherscapeRespawnDelayTicks");
    }

    private static void freeze(OsrsNpcEntity npc) {
        npc.setNoAi(true);
        npc.setNoGravity(true);
    }

    /**
     * All deadlines in this test are measured against overworld game time.
     */
    private static long now(ServerLevel level) {
        return level.getServer().overworld().getGameTime();
    }

    /**
     * The test relies on this returning the entity that already owns the slot, whether living or a
     * corpse, instead of creating another.
     */
    private static OsrsNpcEntity ensure(ServerLevel level, Spawn spawn) {
        return RaidDimension.ensureCacheCoxStageNpc(level,
                OsrsGeneratedContent.SCAVENGER_BEAST_CM::get, spawn.x(), spawn.y(),
                spawn.plane(), spawn.stage(), spawn.slot(), false);
    }

    /**
     * Scans every entity in the level, so only scavengers in loaded chunks are counted. The match
     * requires a non-removed, current-run scavenger with this stage and slot.
     */
    private static List<OsrsNpcEntity> slotNpcs(ServerLevel level, Spawn spawn) {
        List<OsrsNpcEntity> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc
                    && !npc.isRemoved()
                    && npc.getType() == OsrsGeneratedContent.SCAVENGER_BEAST_CM.get()
                    && RaidDimension.isCurrentCoxRun(npc)
                    && npc.getPersistentData().getInt("anotherscapeRaidStage") == spawn.stage()
                    && npc.getPersistentData().getInt("anotherscapeCoxSpawnSlot") == spawn.slot()) {
                result.add(npc);
            }
        }
        return result;
    }

    private record Spawn(int stage, int slot, int x, int y, int plane) {}
}
