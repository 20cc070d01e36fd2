/*
 * Game tests for the Chambers of Xeric Vanguard trio. The first test forces chunks in a group raid
 * level and polls until they tick entities. It then checks that repeated stage-entry calls and
 * encounter ticks keep exactly one living, still-damaged Vanguard per combat role. The second test
 * sends simulated final-damage events and encounter ticks at the trio to check the forty-point
 * health-spread gate. It also checks that decoys from another run, stage, raid or level are never
 * gated or healed. Each test collects every NPC it spawns in a fixture list and discards them in a
 * finally block.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.combat.CompetitiveCombatEvents;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox_vanguards")
@PrefixGameTestTemplate(false)
public final class CoxVanguardGameTests {
	@GameTest(template = "pvm_empty", batch = "cox_vanguard_roster", timeoutTicks = 1200)
	public static void roomEntryAndLateLoadsKeepOneVanguardPerCombatRole(GameTestHelper h) {
		// This test runs in group raid level 3 rather than the test structure, so the three homes
		// are real Cox coordinates converted by prepareCoxCoordinate. They use the same x, y and
		// plane values that ensureRole passes for roles 0, 1 and 2.
		ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(3));
		h.assertTrue(level != null, "Vanguard roster instance is loaded");
		List<BlockPos> homes = List.of(OsrsMapTraversal.prepareCoxCoordinate(level, 6, 3307, 5329, 0),
				OsrsMapTraversal.prepareCoxCoordinate(level, 6, 3312, 5332, 0),
				OsrsMapTraversal.prepareCoxCoordinate(level, 6, 3317, 5329, 0));
		Set<ChunkPos> chunks = new HashSet<>();
		homes.forEach(home -> chunks.add(new ChunkPos(home)));
		// Only chunks this test forced itself are recorded, so the cleanup releases those and
		// leaves chunks that were already forced untouched.
		Set<ChunkPos> newlyForced = new HashSet<>();
		for (ChunkPos chunk : chunks) {
			if (!level.getForcedChunks().contains(chunk.toLong())) {
				newlyForced.add(chunk);
				level.setChunkForced(chunk.x, chunk.z, true);
			}
		}
		// The 1,000-tick polling budget stays inside the 1,200-tick timeout, so a chunk that never
		// loads fails the pending-chunk assertion with its list instead of a bare timeout.
		awaitRosterChunks(h, level, homes, chunks, newlyForced, 1_000);
	}

	// Polls once per tick until every fixture chunk is entity-ticking, then runs the roster checks.
	private static void awaitRosterChunks(GameTestHelper h, ServerLevel level, List<BlockPos> homes,
			Set<ChunkPos> chunks, Set<ChunkPos> newlyForced, int remainingTicks) {
		// A chunk counts as ready only when its entities are loaded and its centre column is
		// entity-ticking.
		List<ChunkPos> pending = chunks.stream().filter(chunk -> !level.areEntitiesLoaded(chunk.toLong())
				|| !level.isPositionEntityTicking(new BlockPos(chunk.getMinBlockX() + 8, 90, chunk.getMinBlockZ() + 8))).toList();
		// Each retry schedules itself one tick later with one fewer tick left. At zero it falls
		// through, and the assertion reports whatever is still pending.
		if (!pending.isEmpty() && remainingTicks > 0) {
			h.runAfterDelay(1, () -> awaitRosterChunks(h, level, homes, chunks, newlyForced, remainingTicks - 1));
			return;
		}
		try {
			h.assertTrue(pending.isEmpty(), "Vanguard fixture chunks become entity-tracked: " + pending);
			exerciseRoster(h, level, homes);
		} finally {
			// This runs even when an assertion or the roster checks throw, so a failed run does
			// not leave chunks forced.
			newlyForced.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
		}
	}

	private static void exerciseRoster(GameTestHelper h, ServerLevel level, List<BlockPos> homes) {
		// Duplicates and late copies are added here too, so the finally block discards whatever
		// the encounter did not retire.
		List<OsrsNpcEntity> fixture = new ArrayList<>();
		try {
			List<OsrsNpcEntity> trio = List.of(
					spawn(h, level, OsrsGeneratedContent.VANGUARD_MELEE.get(), 100f, fixture, homes.get(0)),
					spawn(h, level, OsrsGeneratedContent.VANGUARD_RANGED.get(), 200f, fixture, homes.get(1)),
					spawn(h, level, OsrsGeneratedContent.VANGUARD_MAGIC.get(), 300f, fixture, homes.get(2)));
			h.assertTrue(currentRoster(level).containsAll(trio),
					"All three fixture actors are visible to the roster query before room entry");
			// The originals sit at 80% health, so a fresh respawn at full health would be
			// distinguishable from the damaged original.
			setFraction(trio, .8f);
			for (int role = 0; role < trio.size(); role++) {
				OsrsNpcEntity original = trio.get(role);
				// A wrong slot (10, 11, 12) is written so that the check after ensureRole proves
				// the call rewrites it to the authored slot 0, 1 or 2.
				original.getPersistentData().putInt("anotherscapeCoxSpawnSlot", role + 10);
				OsrsNpcEntity duplicate = spawn(h, level, original.getType(), 100f, fixture, original.blockPosition());
				duplicate.getPersistentData().remove("anotherscapeCoxSpawnSlot");
				OsrsNpcEntity retained = ensureRole(level, role);
				h.assertTrue(retained == original && duplicate.isRemoved(), "Entering the room keeps the damaged original and retires its extra role copy; role=" + role
						+ ", retainedOriginal=" + (retained == original) + ", duplicateRemoved=" + duplicate.isRemoved());
				h.assertValueEqual(retained.getPersistentData().getInt("anotherscapeCoxSpawnSlot"), role, "The surviving role receives its authored slot");
			}
			assertRoster(h, level, trio);
			// Three further rounds of entry for all roles must each return the same originals and
			// leave the roster at three.
			for (int entry = 0; entry < 3; entry++) {
				for (int role = 0; role < trio.size(); role++)
					h.assertTrue(ensureRole(level, role) == trio.get(role), "Repeated entry cannot create another Vanguard");
				assertRoster(h, level, trio);
			}

			List<OsrsNpcEntity> lateCopies = new ArrayList<>();
			for (OsrsNpcEntity original : trio) {
				OsrsNpcEntity late = spawn(h, level, original.getType(), 100f, fixture, original.blockPosition());
				// Slot 99 marks these as late-loaded copies that share the original's type and
				// position.
				late.getPersistentData().putInt("anotherscapeCoxSpawnSlot", 99);
				lateCopies.add(late);
			}
			// This magic Vanguard is at stage 5, so currentRoster excludes it and the encounter
			// tick must leave it alive.
			OsrsNpcEntity otherStage = spawn(h, level, OsrsGeneratedContent.VANGUARD_MAGIC.get(), 100f, fixture, homes.get(2));
			otherStage.getPersistentData().putInt("anotherscapeRaidStage", 5);
			CoxVanguardEncounter.tick(level);
			assertRoster(h, level, trio);
			h.assertTrue(lateCopies.stream().allMatch(Entity::isRemoved), "Late-loaded duplicate Vanguards are retired during the encounter");
			h.assertFalse(otherStage.isRemoved(), "An unrelated encounter is preserved");
			for (OsrsNpcEntity original : trio)
				h.assertValueEqual(original.getHealth(), original.getMaxHealth() * .8f, "Roster repair preserves combat progress");
			// Melee sits at 80/100, and a 41 hit would leave 39/100 = 0.39 against peers at 0.8.
			// That is a 0.41 spread, so the hit is canceled to 0 and assertFull expects the whole
			// trio healed.
			h.assertValueEqual(finalDamage(trio.get(0), 41f), 0f, "Duplicate cleanup keeps the shared balance mechanic active");
			assertFull(h, trio);

			// After the melee Vanguard is removed, a tick must leave only ranged and magic, with
			// no replacement spawned.
			trio.get(0).discard();
			CoxVanguardEncounter.tick(level);
			h.assertValueEqual(currentRoster(level).size(), 2, "Roster enforcement does not respawn a defeated Vanguard");
		} finally {
			fixture.forEach(Entity::discard);
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty", batch = "cox_vanguard_damage", timeoutTicks = 100)
	public static void healthBalanceSurvivesFinalDamageAndScopesToCurrentTrio(GameTestHelper h) {
		// This test uses the test's own level, and spawn's short form places every NPC at relative
		// block (1, 2, 1).
		ServerLevel level = h.getLevel();
		List<OsrsNpcEntity> fixture = new ArrayList<>();
		try {
			OsrsNpcEntity melee = spawn(h, level, OsrsGeneratedContent.VANGUARD_MELEE.get(), 100f, fixture);
			OsrsNpcEntity ranged = spawn(h, level, OsrsGeneratedContent.VANGUARD_RANGED.get(), 200f, fixture);
			OsrsNpcEntity magic = spawn(h, level, OsrsGeneratedContent.VANGUARD_MAGIC.get(), 300f, fixture);
			List<OsrsNpcEntity> trio = List.of(melee, ranged, magic);

			// Each decoy differs from the trio in exactly one respect: run id, raid stage, raid id
			// or level. Each starts at 1 health, so a reset that wrongly included it would be
			// visible.
			OsrsNpcEntity stale = spawn(h, level, OsrsGeneratedContent.VANGUARD_MELEE.get(), 100f, fixture);
			stale.getPersistentData().putUUID("anotherscapeCoxRun", UUID.randomUUID());
			stale.setHealth(1f);
			OsrsNpcEntity otherRoom = spawn(h, level, OsrsGeneratedContent.VANGUARD_RANGED.get(), 100f, fixture);
			otherRoom.getPersistentData().putInt("anotherscapeRaidStage", 5);
			otherRoom.setHealth(1f);
			OsrsNpcEntity otherRaid = spawn(h, level, OsrsGeneratedContent.VANGUARD_MAGIC.get(), 100f, fixture);
			otherRaid.getPersistentData().putString("anotherscapeRaidId", "other_raid");
			otherRaid.setHealth(1f);
			ServerLevel otherLevel = level.getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(4));
			h.assertTrue(otherLevel != null, "Independent group instance exists");
			OsrsNpcEntity otherGroup = spawn(h, otherLevel, OsrsGeneratedContent.VANGUARD_MELEE.get(), 100f, fixture);
			otherGroup.setHealth(1f);

			// At 0.8 the trio holds 80/100, 160/200 and 240/300. finalDamage never applies the
			// damage, so every call below starts from these values.
			setFraction(trio, .8f);
			// A 40 hit leaves melee at 0.40 against 0.80, an exact 0.40 spread that is allowed. A
			// 40.25 hit leaves 0.3975, a 0.4025 spread, which is canceled and heals the trio.
			h.assertValueEqual(finalDamage(melee, 40f), 40f, "Exactly forty percentage points is allowed with differently scaled peers");
			h.assertValueEqual(finalDamage(melee, 40.25f), 0f, "A hit exceeding forty percentage points is canceled");
			assertFull(h, trio);
			for (OsrsNpcEntity decoy : List.of(stale, otherRoom, otherRaid, otherGroup)) {
				h.assertValueEqual(decoy.getHealth(), 1f, "Healing never affects an unrelated Vanguard");
				h.assertValueEqual(finalDamage(decoy, 5f), 5f, "Unrelated Vanguards do not inherit this encounter's damage gate");
			}

			// After the heal all three are at 1.0. A 120 hit leaves magic at 180/300 = 0.6, an
			// exact 0.40 spread. A 120.25 hit leaves about 0.5992, which resets.
			h.assertValueEqual(finalDamage(magic, 120f), 120f, "The threshold scales to each target's own maximum health");
			h.assertValueEqual(finalDamage(magic, 120.25f), 0f, "The scaled target still resets immediately beyond the threshold");
			h.assertValueEqual(finalDamage(melee, 1_000f), 0f, "An overkill hit cannot bypass the imbalance reset");
			assertFull(h, trio);

			// With 20 absorption, a 60 hit puts only 40 into health, leaving 0.6. A 60.25 hit puts
			// 40.25 into health and leaves 0.5975.
			melee.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20f);
			melee.setAbsorptionAmount(20f);
			h.assertValueEqual(melee.getAbsorptionAmount(), 20f, "The fixture provides actual absorption before checking damage");
			h.assertValueEqual(finalDamage(melee, 60f), 60f, "Absorbed damage does not count toward the health gap");
			h.assertValueEqual(finalDamage(melee, 60.25f), 0f, "Damage remaining after absorption still enforces the threshold");
			// Absorption is cleared so it cannot soften the remaining checks.
			melee.setAbsorptionAmount(0f);
			melee.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(0);
			assertFull(h, trio);

			// At 0.4 the trio holds 40, 80 and 120 health. A 1,000 hit on melee clamps its
			// fraction to 0 against peers at 0.4, a 0.4 spread, so the lethal hit passes.
			setFraction(trio, .4f);
			melee.setHealth(10f);
			h.assertValueEqual(finalDamage(melee, 1_000f), 1_000f, "A lethal hit is allowed once both peers are at forty percent");
			// The tick path uses the same threshold. Melee at 40/100 against 0.8 peers is exactly
			// 0.4 and is kept, while 39.75 gives 0.4025 and heals the trio.
			setFraction(trio, .8f);
			melee.setHealth(40f);
			CoxVanguardEncounter.tick(level);
			h.assertValueEqual(melee.getHealth(), 40f, "Periodic enforcement also allows an exact forty-point gap");
			melee.setHealth(39.75f);
			CoxVanguardEncounter.tick(level);
			assertFull(h, trio);
			h.assertValueEqual(otherGroup.getHealth(), 1f, "Periodic enforcement cannot heal another group's Vanguard");
		} finally {
			fixture.forEach(Entity::discard);
		}
		h.succeed();
	}

	private static OsrsNpcEntity spawn(GameTestHelper h, ServerLevel level, EntityType<?> type, float maximum, List<OsrsNpcEntity> fixture) {
		return spawn(h, level, type, maximum, fixture, h.absolutePos(new BlockPos(1, 2, 1)));
	}

	private static OsrsNpcEntity spawn(GameTestHelper h, ServerLevel level, EntityType<?> type, float maximum,
			List<OsrsNpcEntity> fixture, BlockPos pos) {
		// The cast requires every type passed in to create an OsrsNpcEntity.
		OsrsNpcEntity npc = (OsrsNpcEntity) type.create(level);
		h.assertTrue(npc != null, "Vanguard entity can be created");
		fixture.add(npc);
		npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maximum);
		npc.setHealth(maximum);
		// With AI and gravity disabled, the NPC stays on its placed block and its health changes
		// only through the test.
		npc.setNoAi(true);
		npc.setNoGravity(true);
		npc.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
		CompoundTag tag = npc.getPersistentData();
		// These tags make the NPC a stage-6 Cox encounter NPC, which is what currentRoster and the
		// encounter filter on. CoxRaidRunSavedData then tags it for this level's run.
		tag.putString("anotherscapeRaidId", RaidDestination.CHAMBERS_OF_XERIC.raidId());
		tag.putInt("anotherscapeRaidStage", 6);
		tag.putBoolean("anotherscapeCacheNativeEncounter", true);
		CoxRaidRunSavedData.get(level).tag(tag);
		// addFreshEntity returns false when the level rejects the entity, and the test fails at
		// that point.
		h.assertTrue(level.addFreshEntity(npc), "Vanguard enters its level");
		return npc;
	}

	private static OsrsNpcEntity ensureRole(ServerLevel level, int role) {
		return switch (role) {
			// Each role passes its home coordinates, stage 6 and its role index as the authored
			// spawn slot.
			case 0 -> RaidDimension.ensureCacheCoxStageNpc(level, OsrsGeneratedContent.VANGUARD_MELEE::get, 3307, 5329, 0, 6, 0, false);
			case 1 -> RaidDimension.ensureCacheCoxStageNpc(level, OsrsGeneratedContent.VANGUARD_RANGED::get, 3312, 5332, 0, 6, 1, false);
			case 2 -> RaidDimension.ensureCacheCoxStageNpc(level, OsrsGeneratedContent.VANGUARD_MAGIC::get, 3317, 5329, 0, 6, 2, false);
			default -> throw new IllegalArgumentException("Unknown Vanguard role " + role);
		};
	}

	private static List<OsrsNpcEntity> currentRoster(ServerLevel level) {
		List<OsrsNpcEntity> roster = new ArrayList<>();
		// A roster member must be alive, have a Vanguard role, sit at raid stage 6 and belong to
		// the current Cox run. Stage-5 and removed copies are therefore never counted.
		for (Entity entity : level.getAllEntities())
			if (entity instanceof OsrsNpcEntity npc && npc.isAlive() && CoxVanguardEncounter.role(npc.getType()) >= 0
					&& npc.getPersistentData().getInt("anotherscapeRaidStage") == 6 && RaidDimension.isCurrentCoxRun(npc))
				roster.add(npc);
		return roster;
	}

	private static void assertRoster(GameTestHelper h, ServerLevel level, List<OsrsNpcEntity> expected) {
		List<OsrsNpcEntity> actual = currentRoster(level);
		h.assertValueEqual(actual.size(), 3, "Exactly three Vanguards remain");
		h.assertTrue(actual.containsAll(expected), "The roster contains its original melee, ranged and magic Vanguard");
		// Three distinct entity types confirm that one melee, one ranged and one magic Vanguard
		// remain, not two of one role.
		h.assertValueEqual(actual.stream().map(Entity::getType).distinct().count(), 3L, "Each Vanguard uses a different combat role");
	}

	private static float finalDamage(OsrsNpcEntity target, float damage) {
		// The event is built with a generic damage source and handed straight to the handler
		// without being applied. The returned value is the damage left after the handler, where 0
		// means the hit was canceled.
		LivingDamageEvent.Pre event = new LivingDamageEvent.Pre(target,
				new DamageContainer(target.damageSources().generic(), damage));
		CompetitiveCombatEvents.onFinalWeaponDamage(event);
		return event.getNewDamage();
	}

	private static void setFraction(List<OsrsNpcEntity> trio, float fraction) {
		// Each NPC is scaled by its own maximum, so 0.8 gives 80, 160 and 240 for the 100/200/300
		// trio.
		trio.forEach(npc -> npc.setHealth(npc.getMaxHealth() * fraction));
	}

	private static void assertFull(GameTestHelper h, List<OsrsNpcEntity> trio) {
		for (OsrsNpcEntity npc : trio)
			h.assertValueEqual(npc.getHealth(), npc.getMaxHealth(), "An imbalance heals every current Vanguard to full");
	}
}
