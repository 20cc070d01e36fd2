/*
 * Checks that the stage-12 Chambers of Xeric guardian roster keeps exactly one guardian per
 * authored spawn slot. The test forces the two spawn chunks and polls every tick until their
 * entities tick. It then builds originals, extra copies and decoys, and drives room entry
 * (RaidDimension.ensureCacheCoxStageNpc) and periodic repair (CoxGuardianEncounter.tick) against
 * them. The phases run in order: first entry, repeated entry, late loads, a missing guardian, then
 * a recorded defeat. Every spawned entity goes into one fixture list for cleanup, and only chunks
 * this test forced are unforced afterwards.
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox_guardians")
@PrefixGameTestTemplate(false)
public final class CoxGuardianRosterGameTests {
    /**
     * The 1200-tick timeout leaves headroom above the 1000-tick budget for chunk loading.
     */
    @GameTest(template = "pvm_empty", batch = "cox_guardian_roster", timeoutTicks = 1200)
    public static void roomEntryAndLateLoadsKeepOneGuardianPerSpawn(GameTestHelper helper) {
        // A null level means raid level 3 is not loaded on this server, so the test fails before
        // touching coordinates.
        ServerLevel room = helper.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(3));
        helper.assertTrue(room != null, "Guardian roster instance is loaded");
        // These coordinates match ensureSlot (3308 for slot 0, 3316 for slot 1), so
        // homes.get(slot) is that slot's authored spawn position.
        List<BlockPos> homes = List.of(
                OsrsMapTraversal.prepareCoxCoordinate(room, 12, 3308, 5264, 2),
                OsrsMapTraversal.prepareCoxCoordinate(room, 12, 3316, 5264, 2));
        // Both homes may fall in one chunk, so a set keeps each chunk once.
        Set<ChunkPos> chunks = new HashSet<>();
        homes.forEach(home -> chunks.add(new ChunkPos(home)));
        Set<ChunkPos> newlyForced = new HashSet<>();
        // Only chunks that were not already forced are forced and recorded, so cleanup never
        // unforces a chunk something else kept loaded.
        for (ChunkPos chunk : chunks) {
            if (!room.getForcedChunks().contains(chunk.toLong())) {
                newlyForced.add(chunk);
                room.setChunkForced(chunk.x, chunk.z, true);
            }
        }
        awaitRosterChunks(helper, room, homes, chunks, newlyForced, 1000);
    }

    /**
     * Reschedules itself one tick later while any chunk is pending, lowering the budget each time;
     * from 1000 it gives up after 1000 retries and lets the assertion report the pending chunks.
     */
    private static void awaitRosterChunks(GameTestHelper helper, ServerLevel room, List<BlockPos> homes,
            Set<ChunkPos> chunks, Set<ChunkPos> newlyForced, int remainingTicks) {
        // A chunk is pending until its entities are loaded and its centre column at y 90 is entity
        // ticking.
        List<ChunkPos> pending = chunks.stream()
                .filter(chunk -> !room.areEntitiesLoaded(chunk.toLong())
                        || !room.isPositionEntityTicking(new BlockPos(
                                chunk.getMinBlockX() + 8,
                                90,
                                chunk.getMinBlockZ() + 8)))
                .toList();
        if (!pending.isEmpty() && remainingTicks > 0) {
            helper.runAfterDelay(1, () -> awaitRosterChunks(
                    helper, room, homes, chunks, newlyForced, remainingTicks - 1));
            // Returning here keeps the finally block from unforcing chunks while the wait
            // continues.
            return;
        }
        try {
            helper.assertTrue(
                    pending.isEmpty(),
                    "Guardian fixture chunks become entity-tracked: " + pending);
            exerciseRoster(helper, room, homes);
        } finally {
            newlyForced.forEach(chunk -> room.setChunkForced(chunk.x, chunk.z, false));
        }
    }

    private static void exerciseRoster(
            GameTestHelper helper, ServerLevel room, List<BlockPos> homes) {
        List<OsrsNpcEntity> fixture = new ArrayList<>();
        CoxRaidRunSavedData data = CoxRaidRunSavedData.get(room);
        // Random high bits keep UUIDs apart between runs; the low bits label fixtures: 10 and 11
        // originals, 0 and 1 entry copies, 30 and 31 late copies, 40 and 41 decoys, 50 the
        // post-defeat copy.
        long identityGroup = UUID.randomUUID().getMostSignificantBits();
        try {
            data.rememberSpawn(12, 0);
            data.rememberSpawn(12, 1);
            // Slot 0's guardian stands at homes.get(1) and slot 1's at homes.get(0), so keeping
            // the right one cannot depend on current position.
            List<OsrsNpcEntity> pair = List.of(
                    spawn(helper, room, homes.get(1), 200.0F,
                            new UUID(identityGroup, 10L), fixture),
                    spawn(helper, room, homes.get(0), 400.0F,
                            new UUID(identityGroup, 11L), fixture));
            List<UUID> identities = pair.stream().map(OsrsNpcEntity::getUUID).toList();
            // Both originals end at half health (100 of 200, 200 of 400), a fraction of 0.5.
            for (int slot = 0; slot < pair.size(); slot++) {
                pair.get(slot).setHealth(pair.get(slot).getMaxHealth() * 0.50F);
            }
            List<OsrsNpcEntity> entryCopies = new ArrayList<>();
            for (int slot = 0; slot < pair.size(); slot++) {
                OsrsNpcEntity original = pair.get(slot);
                original.getPersistentData().putLong(
                        "anotherscapeCoxRoomHome", homes.get(slot).asLong());
                // Slot 0 has no stored slot and slot 1 has an invalid 99, so room entry must work
                // out each slot from the stored home.
                if (slot == 0) {
                    original.getPersistentData().remove("anotherscapeCoxSpawnSlot");
                } else {
                    original.getPersistentData().putInt("anotherscapeCoxSpawnSlot", 99);
                }
                // Each copy ends at 80 of 100, a fraction of 0.8, which is above the originals'
                // 0.5, so room entry should keep the original.
                OsrsNpcEntity copy = spawn(helper, room, homes.get(slot), 100.0F,
                        new UUID(identityGroup, slot), fixture);
                copy.setHealth(80.0F);
                if (slot == 0) {
                    copy.getPersistentData().putInt("anotherscapeCoxSpawnSlot", -1);
                }
                entryCopies.add(copy);
            }
            // Four guardians count here because no roster repair has run yet.
            helper.assertValueEqual(currentRoster(room).size(), 4,
                    "Both originals and their older copies are visible before room entry");

            for (int slot = 0; slot < pair.size(); slot++) {
                helper.assertTrue(ensureSlot(room, slot) == pair.get(slot),
                        "Room entry preserves the guardian with the lowest health fraction at spawn " + slot);
                helper.assertTrue(entryCopies.get(slot).isRemoved(),
                        "Room entry retires the extra guardian at spawn " + slot);
                helper.assertValueEqual(pair.get(slot).getPersistentData().getInt(
                        "anotherscapeCoxSpawnSlot"),
                        slot,
                        "The surviving guardian receives its authored slot");
            }
            assertPair(helper, room, pair, identities);

            // Three more entries must neither replace nor duplicate the chosen guardians.
            for (int entry = 0; entry < 3; entry++) {
                for (int slot = 0; slot < pair.size(); slot++) {
                    helper.assertTrue(ensureSlot(room, slot) == pair.get(slot),
                            "Repeated room entry retains the same guardian at each spawn");
                }
                assertPair(helper, room, pair, identities);
            }

            List<OsrsNpcEntity> lateCopies = new ArrayList<>();
            for (int slot = 0; slot < pair.size(); slot++) {
                OsrsNpcEntity original = pair.get(slot);
                // Each original now stands at, and stores, the other spawn's home.
                move(original, homes.get(1 - slot));
                original.getPersistentData().putLong(
                        "anotherscapeCoxRoomHome", homes.get(1 - slot).asLong());
                // Late copies sit at 50 of 100, the same 0.5 fraction as the originals, and carry
                // the invalid slot 99, yet the tick is expected to remove them.
                OsrsNpcEntity late = spawn(helper, room, homes.get(slot), 100.0F,
                        new UUID(identityGroup, 30 + slot), fixture);
                late.setHealth(50.0F);
                late.getPersistentData().putInt("anotherscapeCoxSpawnSlot", 99);
                lateCopies.add(late);
            }
            // Neither decoy is counted by currentRoster: one has stage 11, and the other's
            // replaced run UUID fails isCurrentCoxRun.
            OsrsNpcEntity wrongStage = spawn(helper, room, homes.get(0), 100.0F,
                    new UUID(identityGroup, 40L), fixture);
            wrongStage.getPersistentData().putInt("anotherscapeRaidStage", 11);
            OsrsNpcEntity wrongRun = spawn(helper, room, homes.get(1), 100.0F,
                    new UUID(identityGroup, 41L), fixture);
            wrongRun.getPersistentData().putUUID("anotherscapeCoxRun", UUID.randomUUID());
            CoxGuardianEncounter.tick(room);
            assertPair(helper, room, pair, identities);
            helper.assertTrue(lateCopies.stream().allMatch(Entity::isRemoved),
                    "Encounter ticks retire copies that load after room entry");
            helper.assertFalse(wrongStage.isRemoved(),
                    "Another room's guardian is preserved");
            helper.assertFalse(wrongRun.isRemoved(),
                    "Another run's guardian is untouched by roster repair");
            helper.assertValueEqual(pair.get(0).getPersistentData().getInt(
                    "anotherscapeCoxSpawnSlot"), 0,
                    "Movement never reassigns the first guardian's valid slot");
            helper.assertValueEqual(pair.get(1).getPersistentData().getInt(
                    "anotherscapeCoxSpawnSlot"), 1,
                    "Movement never reassigns the second guardian's valid slot");

            // Discarding without rememberDefeat stands for a guardian that is still spawned but
            // not loaded; neither entry nor the tick may fill its slot.
            pair.get(0).discard();
            helper.assertFalse(data.hasDefeated(12, 0),
                    "The missing guardian is recorded as spawned, not defeated");
            helper.assertTrue(ensureSlot(room, 0) == null,
                    "An already-spawned guardian awaiting chunk load is never replaced");
            CoxGuardianEncounter.tick(room);
            helper.assertValueEqual(currentRoster(room).size(), 1,
                    "Periodic roster repair does not fill an unloaded spawn");

            // Once slot 0 is recorded as defeated, a slot-0 guardian that appears is removed and
            // room entry returns null.
            data.rememberDefeat(12, 0);
            OsrsNpcEntity afterDefeat = spawn(helper, room, homes.get(0), 100.0F,
                    new UUID(identityGroup, 50L), fixture);
            afterDefeat.getPersistentData().putInt("anotherscapeCoxSpawnSlot", 0);
            helper.assertTrue(ensureSlot(room, 0) == null,
                    "Reentering cannot respawn a defeated guardian");
            helper.assertTrue(afterDefeat.isRemoved(),
                    "A late copy cannot restore a defeated guardian");
            helper.assertTrue(ensureSlot(room, 1) == pair.get(1),
                    "The other guardian keeps its identity after its partner is defeated");
            helper.assertValueEqual(currentRoster(room).size(), 1,
                    "Only the surviving guardian remains after one spawn is defeated");
        } finally {
            // Discards every fixture entity even after a failed assertion, then calls
            // rememberSpawn for both slots again.
            fixture.forEach(Entity::discard);
            data.rememberSpawn(12, 0);
            data.rememberSpawn(12, 1);
        }
        // Reached only if no assertion threw inside the try block.
        helper.succeed();
    }

    private static OsrsNpcEntity spawn(
            GameTestHelper helper, ServerLevel room, BlockPos home, float maximumHealth,
            UUID identity, List<OsrsNpcEntity> fixture) {
        // The cast requires COX_GUARDIAN_CM to create OsrsNpcEntity instances.
        OsrsNpcEntity npc = (OsrsNpcEntity) OsrsGeneratedContent.COX_GUARDIAN_CM.get().create(room);
        helper.assertTrue(npc != null, "Guardian entity can be created");
        // The entity joins the fixture before any later assertion, so cleanup removes it even if
        // adding it to the level fails.
        fixture.add(npc);
        // The UUID is set before addFreshEntity so the level registers the entity under the
        // fixture identity.
        npc.setUUID(identity);
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maximumHealth);
        npc.setHealth(maximumHealth);
        // With no AI and no gravity the guardian stays exactly where move placed it.
        npc.setNoAi(true);
        npc.setNoGravity(true);
        move(npc, home);
        CompoundTag data = npc.getPersistentData();
        // Raid id, stage 12 and the run tag make it count in currentRoster; the decoys then
        // overwrite the stage or the run UUID.
        data.putString("anotherscapeRaidId", RaidDestination.CHAMBERS_OF_XERIC.raidId());
        data.putInt("anotherscapeRaidStage", 12);
        data.putBoolean("anotherscapeCacheNativeEncounter", true);
        CoxRaidRunSavedData.get(room).tag(data);
        helper.assertTrue(room.addFreshEntity(npc), "Guardian enters its level");
        return npc;
    }

    private static void move(OsrsNpcEntity npc, BlockPos pos) {
        // Centres the entity on the block in X and Z, standing at the block's base Y.
        npc.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    private static OsrsNpcEntity ensureSlot(ServerLevel room, int slot) {
        // Slot 0 maps to x 3308 and slot 1 to x 3316, the same coordinates used to prepare homes.
        return RaidDimension.ensureCacheCoxStageNpc(
                room,
                OsrsGeneratedContent.COX_GUARDIAN_CM::get,
                slot == 0 ? 3308 : 3316,
                5264,
                2,
                12,
                slot,
                true);
    }

    private static List<OsrsNpcEntity> currentRoster(ServerLevel room) {
        List<OsrsNpcEntity> result = new ArrayList<>();
        for (Entity entity : room.getAllEntities()) {
            // Counts only live, unremoved COX_GUARDIAN_CM entities tagged stage 12 and belonging
            // to the current run.
            if (entity instanceof OsrsNpcEntity npc
                    && npc.isAlive() && !npc.isRemoved()
                    && npc.getType() == OsrsGeneratedContent.COX_GUARDIAN_CM.get()
                    && npc.getPersistentData().getInt("anotherscapeRaidStage") == 12
                    && RaidDimension.isCurrentCoxRun(npc)) {
                result.add(npc);
            }
        }
        return result;
    }

    private static void assertPair(GameTestHelper helper, ServerLevel room,
            List<OsrsNpcEntity> pair, List<UUID> identities) {
        List<OsrsNpcEntity> actual = currentRoster(room);
        // The roster must hold exactly the two originals, with their UUIDs unchanged and health
        // still at half of maximum.
        helper.assertValueEqual(actual.size(), 2, "Exactly two Guardians remain");
        helper.assertTrue(actual.containsAll(pair),
                "Each spawn retains its original guardian");
        for (int slot = 0; slot < pair.size(); slot++) {
            helper.assertTrue(pair.get(slot).getUUID().equals(identities.get(slot)),
                    "Roster repair preserves guardian UUIDs");
            helper.assertValueEqual(pair.get(slot).getHealth(),
                    pair.get(slot).getMaxHealth() * 0.50F,
                    "Roster repair preserves damage already dealt");
        }
    }
}
