/*
 * Checks three player rules through direct calls: who may pick up a drop under group ironman,
 * which badge five flags resolve to, and when a solo death is recorded. It also checks that
 * identity, join and group saved data read from stored text are written back. The first two tests
 * pass literal arguments to static policy methods. The third builds a world over a temporary
 * folder, loads the three saved-data objects from it and hands them, with the same text, to the
 * shared round-trip check.
 */
package com.alsavia.anotherscape.player;

import static com.alsavia.anotherscape.SavedDataFiles.A;
import static com.alsavia.anotherscape.SavedDataFiles.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.SavedDataFiles;
import com.alsavia.anotherscape.player.IronmanBadgePolicy.Badge;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerRulesTest {
	private static final UUID GROUP = new UUID(9, 9);
	private static final UUID MEMBER = new UUID(0, 1);
	private static final UUID STRANGER = new UUID(0, 2);

	@Test
	void groupDropsStayInTheGroupUnlessTheyAreParty() {
		// A drop carrying the picker's own group id is allowed even when its owner is a stranger;
		// another group id, or no picker group at all, refuses it.
		assertTrue(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), GROUP, STRANGER));
		assertFalse(GroupIronmanPickupPolicy.canPickup(new UUID(8, 8), Set.of(), GROUP, null));
		assertFalse(GroupIronmanPickupPolicy.canPickup(null, Set.of(), GROUP, null));
		// These are the arguments of the refused call above plus a trailing true, which turns the
		// refusal into a pass.
		assertTrue(GroupIronmanPickupPolicy.canPickup(null, Set.of(), GROUP, null, true));
		assertTrue(GroupIronmanPickupPolicy.canPickup(null, Set.of(), null, STRANGER));
		assertTrue(GroupIronmanPickupPolicy.canPickup(null, Set.of(), null, null));
		// An ungrouped drop is open to a grouped picker only when its owner is in the picker's
		// member set: MEMBER passes, while STRANGER and a null owner are refused.
		assertTrue(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), null, MEMBER));
		assertFalse(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), null, STRANGER));
		assertFalse(GroupIronmanPickupPolicy.canPickup(GROUP, Set.of(MEMBER), null, null));
	}

	@Test
	void badgesPreferGroupThenMainThenSolo() {
		// Both cases with the first flag set resolve to a group badge, though their remaining
		// flags differ.
		assertEquals(Badge.HARDCORE_GROUP_IRONMAN, IronmanBadgePolicy.resolve(true, true, false, true, true));
		assertEquals(Badge.GROUP_IRONMAN, IronmanBadgePolicy.resolve(true, false, true, false, false));
		assertEquals(Badge.MAIN_RED_HEART, IronmanBadgePolicy.resolve(false, true, true, true, true));
		assertEquals(Badge.NONE, IronmanBadgePolicy.resolve(false, false, true, true, false));
		assertEquals(Badge.HARDCORE_IRONMAN, IronmanBadgePolicy.resolve(false, false, true, false, true));
		assertEquals(Badge.IRONMAN, IronmanBadgePolicy.resolve(false, false, false, false, false));
		// Only the pair (true, false) records a solo death.
		assertEquals(List.of(true, false, false), List.of(
				IronmanBadgePolicy.shouldRecordSoloDeath(true, false),
				IronmanBadgePolicy.shouldRecordSoloDeath(true, true),
				IronmanBadgePolicy.shouldRecordSoloDeath(false, false)));
	}

	@Test
	void storedIdentitiesJoinsAndGroupsSurviveLoadAndSave(@TempDir Path root) throws Exception {
		Map<String, String> stored = Map.of(
				"anotherscape_player_identity", "{NicknameClaims:[{Nickname:\"bob\",Owner:" + A + "},{Nickname:\"old\",Owner:" + A + "}],"
						+ "ActiveNicknames:[{Owner:" + A + ",Nickname:\"Bob\"}],FallenIronmen:[" + B + "],MainAccounts:[" + A + "],FallenMains:[" + A + "]}",
				"anotherscape_player_joins", "{Players:[{PlayerId:" + A + ",PlayerName:\"Player\",FirstJoinedAt:1L,LastJoinedAt:2L,JoinCount:3}]}",
				"anotherscape_group_ironman", "{Groups:[{Id:" + B + ",Name:\"Team\",Leader:" + A + ",Hardcore:0b,Formed:1b,Lives:0,"
						+ "Members:[{Id:" + A + ",Name:\"Lead\"}]}],Invitations:[{Player:\"00000000-0000-0005-0000-000000000006\",Group:" + B + "}]}");
		MinecraftServer server = SavedDataFiles.world(root, stored);
		SavedDataFiles.assertSavedBack(server, stored, PlayerIdentitySavedData.get(server), PlayerJoinSavedData.get(server), GroupIronmanSavedData.get(server));
	}
}
