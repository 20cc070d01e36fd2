/*
 * Opens the library's book screens, mapping each BookVolume to its own client opener. A volume id
 * with no matching volume falls back to LIBRARY, which opens the adventurers' library screen.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.item.BookVolume;

import net.minecraft.client.Minecraft;

public final class LibraryClient {
	private LibraryClient() {
	}

	public static void open() {
		Minecraft.getInstance().setScreen(new AdventurersLibraryScreen());
	}

	public static void open(final String volumeId) {
		open(BookVolume.byId(volumeId).orElse(BookVolume.LIBRARY));
	}

	public static void open(final BookVolume volume) {
		switch (volume) {
			case LIBRARY -> open();
			case SKILLS -> SkillsBookClient.openSkillsScreenFromInventory();
			case QUESTS -> QuestClient.open();
			case DIARIES -> DiaryClient.open();
			case PROJECTS -> SkillingProjectClient.open();
			case COMBAT_TASKS -> CombatAchievementClient.open();
			case SPELLS -> SkillsBookClient.openCombatSpellbook();
			case PRAYERS -> PrayerClient.open();
			case COLLECTION_LOG -> NpcLootTableClient.open();
			case LEADERBOARDS -> LeaderboardClient.open();
		}
	}
}
