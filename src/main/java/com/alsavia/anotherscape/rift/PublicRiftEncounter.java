/*
 * Builds the enemy list for one wave of a themed rift, with no randomness. The player count is
 * clamped to 1..MAX_SCALING_PLAYERS, and each theme supplies a small, a medium and a heavy enemy.
 * The wave is filled in a fixed repeating pattern, and the last enemy of the final wave is turned
 * into a boss. The returned list is immutable.
 */
package com.alsavia.anotherscape.rift;

import java.util.ArrayList;
import java.util.List;

/** Deterministic rift theme rotation and wave sizes. */
public final class PublicRiftEncounter {
	public static final int WAVE_COUNT = 3;

	public enum Theme {
		DEMONS("Demon Rift"),
		CAVES("Cave Rift"),
		GOBLINS("Goblin Rift");

		private final String title;

		Theme(String title) {
			this.title = title;
		}

		public String title() {
			return this.title;
		}

		public static Theme forRotation(int rotation) {
			Theme[] themes = values();
			// floorMod keeps negative rotations in range: with three themes, rotation 4 gives
			// CAVES and rotation -1 gives GOBLINS.
			return themes[Math.floorMod(rotation, themes.length)];
		}
	}

	public record Spawn(String npcId, String name, int health, int damage, boolean leader) {}

	private PublicRiftEncounter() {}

	public static List<Spawn> wave(Theme theme, int wave, int players) {
		if (wave < 1 || wave > WAVE_COUNT) {
			throw new IllegalArgumentException("Invalid rift wave: " + wave);
		}

		int population = Math.max(1, Math.min(PublicRiftModel.MAX_SCALING_PLAYERS, players));
		// Adds two enemies per extra player and per later wave, so three players in wave 3 gives 4
		// + 4 + 4 = 12.
		int count = 4 + 2 * (population - 1) + 2 * (wave - 1);
		Spawn small = switch (theme) {
			case DEMONS -> new Spawn("imp_gwd", "Rift Imp", 16, 2, false);
			case CAVES -> new Spawn("cave_bug", "Rift Cave Bug", 16, 2, false);
			case GOBLINS -> new Spawn("goblin_2485", "Rift Goblin", 20, 2, false);
		};
		Spawn medium = switch (theme) {
			case DEMONS -> new Spawn("lesser_demon", "Rift Lesser Demon", 36, 3, false);
			case CAVES -> new Spawn("cave_crawler", "Rift Cave Crawler", 32, 3, false);
			case GOBLINS -> new Spawn("hobgoblin_gwd", "Rift Hobgoblin", 36, 3, false);
		};
		Spawn heavy = switch (theme) {
			case DEMONS -> new Spawn("greater_demon", "Rift Greater Demon", 52, 4, false);
			case CAVES -> new Spawn("cave_slime", "Rift Cave Slime", 44, 4, false);
			case GOBLINS -> new Spawn("hobgoblin_gwd", "Rift Hobgoblin Veteran", 52, 4, false);
		};

		List<Spawn> result = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Wave 1 puts a medium at every fourth slot. Wave 2 puts a small at every third slot
			// from slot 0, with mediums elsewhere. Wave 3 puts a medium at every third slot, with
			// heavies elsewhere.
			result.add(wave == 1 ? (i % 4 == 3 ? medium : small) : wave == 2 ? (i % 3 == 0 ? small : medium) : (i % 3 == 0 ? medium : heavy));
		}

		if (wave == PublicRiftEncounter.WAVE_COUNT) {
			String bossTitle = switch (theme) {
				case DEMONS -> "Greater Demon Riftlord";
				case CAVES -> "Cave Slime Broodmother";
				case GOBLINS -> "Hobgoblin Warlord";
			};
			// The boss replaces the final slot and reuses the heavy NPC id. Its health grows by 75
			// per extra player, so three players gives 310.
			result.set(count - 1, new Spawn(heavy.npcId(), bossTitle, 160 + 75 * (population - 1), 5, true));
		}

		return List.copyOf(result);
	}
}
