/*
 * Exercises the quest catalogue: each quest type's prerequisites and guide, lookup by id, and the
 * order and limit of recommendations. It also covers the chained rounds and entry gates of the
 * Blood Moon Rises plan, and that the stored reset epoch survives a load and save.
 */
package com.alsavia.anotherscape.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.SavedDataFiles;
import com.alsavia.anotherscape.quest.BloodMoonRisesQuestPlan.Encounter;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestRulesTest {
	@Test
	void everyQuestResolvesItsPrerequisitesAndHasAGuide() {
		for (QuestType quest : QuestType.values()) {
			// Tutorial Island alone has none, and each prerequisite's id resolves.
			assertEquals(quest == QuestType.TUTORIAL_ISLAND, quest.prerequisites().isEmpty(), quest.id());
			assertNotNull(QuestGuideCatalog.quest(quest));
		}
		// Lookup ignores case but not surrounding spaces: mixed case matches, a leading space does
		// not.
		assertEquals(Optional.of(QuestType.TUTORIAL_ISLAND), QuestType.byId("Tutorial_Island"));
		assertEquals(Optional.empty(), QuestType.byId(" tutorial_island"));
	}

	@Test
	void recommendationsPutActiveThenAvailableThenBlocked() {
		// The active quest comes first even with a null completed set; Tutorial Island, which has
		// no prerequisites, follows before Sheep Shearer.
		assertEquals(List.of(QuestType.COOKS_ASSISTANT, QuestType.TUTORIAL_ISLAND, QuestType.SHEEP_SHEARER),
				QuestGuideCatalog.recommendations(null, QuestType.COOKS_ASSISTANT, 3));
		// A completed quest is left out even when passed as the active one, so only two remain
		// under a limit of 2.
		assertEquals(List.of(QuestType.COOKS_ASSISTANT, QuestType.SHEEP_SHEARER),
				QuestGuideCatalog.recommendations(Set.of(QuestType.TUTORIAL_ISLAND), QuestType.TUTORIAL_ISLAND, 2));
		// A negative limit gives an empty list rather than failing.
		assertEquals(List.of(), QuestGuideCatalog.recommendations(Set.of(), QuestType.COOKS_ASSISTANT, -2));
		List<QuestType> all = QuestGuideCatalog.recommendations(Set.of(QuestType.TUTORIAL_ISLAND), null, 100);
		assertFalse(all.contains(QuestType.TUTORIAL_ISLAND));
		assertTrue(all.indexOf(QuestType.INTO_GIELINOR) < all.indexOf(QuestType.A_RUFF_SITUATION));
		// With a large limit every quest but the completed one is listed, and a null active quest
		// is accepted.
		assertEquals(QuestType.values().length - 1, all.size());
	}

	@Test
	void bloodMoonRoundsChainAndGateTheFinalFight() {
		double previousEnd = 1.0;
		for (Encounter round : Encounter.values()) {
			// Health fractions must chain from 1.0, each round starting where the previous one
			// ended. Each round's objective must sit right after its preparation objective in
			// OBJECTIVE_IDS.
			assertEquals(previousEnd, round.startHealthFraction());
			previousEnd = round.endHealthFraction();
			int prepare = BloodMoonRisesQuestPlan.OBJECTIVE_IDS.indexOf(round.preparationObjectiveId());
			assertTrue(prepare >= 0);
			assertEquals(prepare + 1, BloodMoonRisesQuestPlan.OBJECTIVE_IDS.indexOf(round.objectiveId()));
		}
		// With the first flag clear, entry needs the second flag and the round-three objective;
		// round two or null refuses. The first flag alone admits.
		assertTrue(BloodMoonRisesQuestPlan.canEnterLordDrakan(false, true, BloodMoonRisesQuestPlan.FACE_DRAKAN_ROUND_THREE));
		assertFalse(BloodMoonRisesQuestPlan.canEnterLordDrakan(false, true, BloodMoonRisesQuestPlan.FACE_DRAKAN_ROUND_TWO));
		assertFalse(BloodMoonRisesQuestPlan.canEnterLordDrakan(false, true, null));
		assertTrue(BloodMoonRisesQuestPlan.canEnterLordDrakan(true, false, null));
		assertFalse(BloodMoonRisesQuestPlan.canFightUnlockedRooftop(false, true));
	}

	@Test
	void storedQuestResetsSurviveLoadAndSave(@TempDir Path root) throws Exception {
		Map<String, String> stored = Map.of("anotherscape_quest_resets", "{Epoch:3L}");
		MinecraftServer server = SavedDataFiles.world(root, stored);
		SavedDataFiles.assertSavedBack(server, stored, QuestResetSavedData.get(server));
	}
}
