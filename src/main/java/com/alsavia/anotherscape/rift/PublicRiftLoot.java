/*
 * Turns a roll in [0, 1000) into one themed reward stack, where more marks widen the rare and
 * uncommon bands and raise stack sizes.
 */
package com.alsavia.anotherscape.rift;

/** Theme-specific valuable loot awarded after a successful rift payout. */
public final class PublicRiftLoot {
	public record Loot(String itemId, int count) {}

	private PublicRiftLoot() {}

	public static Loot roll(PublicRiftEncounter.Theme theme, int marks, int roll) {
		if (roll < 0 || roll >= 1_000) {
			throw new IllegalArgumentException("Loot roll must be in [0, 1000)");
		}

		int tier = Math.max(2, Math.min(8, marks));
		// At tier 2, rolls of 950 and up are rare (5%) and 700 and up uncommon; tier 8 moves these
		// to 890 and 580.
		boolean rare = roll >= 950 - (tier - 2) * 10;
		boolean uncommon = roll >= 700 - (tier - 2) * 20;
		String item = switch (theme) {
			case DEMONS -> rare ? "uncut_ruby" : uncommon ? "death_rune" : "chaos_rune";
			case CAVES -> rare ? "uncut_emerald" : uncommon ? "coal" : "iron_ore";
			case GOBLINS -> rare ? "uncut_sapphire" : uncommon ? "nature_rune" : "lobster";
		};
		// At tier 8 this gives 3 rare, 19 uncommon or 28 common items.
		int count = rare ? 1 + tier / 4 : uncommon ? 3 + tier * 2 : 4 + tier * 3;
		return new Loot("anotherscape:" + item, count);
	}
}
