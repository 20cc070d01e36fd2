/*
 * Game tests that run in the dedicated raid level at index 4 of GROUP_RAID_LEVELS rather than in
 * the template's own area. One checks that CoxRaidFlow's layout audit reports no failures. The
 * other spawns a LIZARDMAN_SHAMAN objective and drives RaidDimension.constrainCoxNpcToRoom through
 * sideways escapes, a fall into the void, a position across a room edge and a missing home tag. It
 * asserts where the NPC ends up and that its health and identity survive. Stage NPCs are removed
 * before and after the test so runs do not see each other's leftovers.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Real-level checks for the whole Chambers layout and NPC room recovery. */
@GameTestHolder("anotherscape_raid_flow")
@PrefixGameTestTemplate(false)
public final class RaidLayoutFlowGameTests {
	@GameTest(template = "pvm_empty", timeoutTicks = 1200)
	public static void chambersCompleteLayoutHasSafeArrivalsAndLivePassages(GameTestHelper h) {
		CoxRaidFlow.LayoutAudit audit = CoxRaidFlow.auditLayout(raidLevel(h));
		h.assertTrue(audit.failures().isEmpty(),
				"Every Chambers room and passage is usable: " + audit.failures());
		h.succeed();
	}

	@GameTest(template = "pvm_empty", timeoutTicks = 1200)
	public static void escapedChambersObjectivesReturnWithoutResettingCombat(GameTestHelper h) {
		ServerLevel level = raidLevel(h);
		RaidDimension.removeCoxStageNpcs(level);
		OsrsNpcEntity npc = RaidDimension.ensureCacheCoxStageNpc(level,
				OsrsGeneratedContent.LIZARDMAN_SHAMAN::get, 3310, 5264, 0, 4, 0, false);
		h.assertTrue(npc != null, "Shaman objective spawned");
		try {
			Vec3 home = npc.position();
			float health = npc.getMaxHealth() / 2.0F;
			npc.setHealth(health);
			// Three blocks past the room's exclusive max x, with downward speed and a long fall,
			// is a clear escape.
			npc.setPos(CoxRaidLayout.room(4).targetMaxXExclusive() + 3, home.y, home.z);
			npc.setDeltaMovement(2.0D, -2.0D, 2.0D);
			npc.fallDistance = 30.0F;
			RaidDimension.constrainCoxNpcToRoom(npc);
			h.assertTrue(npc.position().equals(home), "Escaped objective returns to its own spawn");
			h.assertValueEqual(npc.getHealth(), health, "Recovery preserves health");
			h.assertTrue(npc.getDeltaMovement().equals(Vec3.ZERO) && npc.fallDistance == 0.0F,
					"Recovery stops movement and fall damage");
			npc.setPos(home.x, -100.0D, home.z);
			RaidDimension.constrainCoxNpcToRoom(npc);
			h.assertTrue(npc.position().equals(home), "Void recovery keeps the same objective");
			h.assertTrue(RaidDimension.ensureCacheCoxStageNpc(level,
					OsrsGeneratedContent.LIZARDMAN_SHAMAN::get, 3310, 5264, 0, 4, 0, false) == npc,
					"Recovery never duplicates the roster");
			// Just inside the min x edge, the centre is in the room but the body reaches past the
			// edge.
			npc.setPos(CoxRaidLayout.room(4).targetMinX() + 0.05D, home.y, home.z);
			RaidDimension.constrainCoxNpcToRoom(npc);
			h.assertTrue(npc.position().equals(home), "Recovery contains the whole NPC even while its centre is inside");
			// Removing the stored home key models an older save, so recovery must find a spot
			// inside room 4, at y 20 or higher, with no block overlap.
			npc.getPersistentData().remove("anotherscapeCoxRoomHome");
			npc.setPos(home.x, -100.0D, home.z);
			RaidDimension.constrainCoxNpcToRoom(npc);
			h.assertTrue(CoxRaidLayout.room(4).containsTarget(npc.blockPosition()) && npc.getY() >= 20.0,
					"Legacy saves recover inside the assigned room");
			h.assertTrue(!level.getBlockCollisions(npc, npc.getBoundingBox().deflate(1.0E-3D)).iterator().hasNext(),
					"Legacy recovery checks the entire NPC body against scenery");
			h.assertValueEqual(npc.getHealth(), health, "Legacy recovery preserves health");
		} finally {
			RaidDimension.removeCoxStageNpcs(level);
		}
		h.succeed();
	}

	private static ServerLevel raidLevel(GameTestHelper h) {
		ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(4));
		h.assertTrue(level != null, "Dedicated layout test instance is available");
		return level;
	}
}
