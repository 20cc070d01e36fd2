/*
 * Holds fixed, player-facing briefing text for every raid stage and returns it by stage number.
 * ROOMS is an immutable list in stage order, indexed the same way as the stage numbers in
 * CoxRaidProgression. Each Briefing pairs an objective line with an items line, and rooms that
 * need nothing special share COMBAT_ITEMS. Nothing here changes after class loading, so the
 * lookups need no setup or ordering.
 */
package com.alsavia.anotherscape.arena;

import java.util.List;

final class CoxRoomGuidance {
	/**
	 * Shared items line for the plain combat rooms, reused by entries 2, 4, 6, 8, 13, 14 and 15.
	 */
	private static final String COMBAT_ITEMS = "Items: No special tools required; combat gear and healing supplies recommended.";
	/**
	 * Nineteen entries with indices 0 to 18: entry 18 is the Olm briefing, matching
	 * CoxRaidProgression.OLM_STAGE, and the floor starts 0, 6 and 12 open with Tekton, the
	 * Vanguards and the Guardians. Inserting or removing an entry shifts the text of every later
	 * stage.
	 */
	private static final List<Briefing> ROOMS = List.of(
			new Briefing(
					"Defeat Tekton to unlock the passage. Wait out his invulnerable anvil repairs, then dodge the falling dripstone and resume attacking.",
					"Items: Combat gear and healing supplies recommended. Bring a pickaxe for the later Guardians room."
			),
			new Briefing(
					"Push or attack the crabs into their assigned crystals: red crab to cyan crystal, green crab to magenta crystal, blue crab to yellow crystal, and white crab to black crystal. Solve all four pairings to unlock the passage.",
					"Items: None required. Attacks push the crabs without killing them."
			),
			new Briefing(
					"Top-floor Scavengers are optional supply enemies. Each drops one potion or three food and respawns after 30 seconds. Take the far passage whenever you are ready; killing them is not required to reach Olm.",
					COMBAT_ITEMS
			),
			new Briefing(
					"Right-click courtyard saplings with an axe for kindling. Right-click braziers with fuel, then a tinderbox; keep them burning until the demon thaws, then defeat it.",
					"Items: Axe, tinderbox and starter sticks supplied. Fuel: sticks, logs, coal or charcoal. Flint and steel or a fire charge can also light braziers."
			),
			new Briefing(
					"Defeat both Lizardman Shamans to unlock the passage.",
					COMBAT_ITEMS
			),
			new Briefing(
					"This is a rest stop. Resupply as needed, then take the far passage to the next floor.",
					"Items: None required. Keep a pickaxe for the later Guardians room."
			),
			new Briefing(
					"Defeat one melee, one ranged and one magic Vanguard. Keep their remaining health within 40 percentage points of each other or all three heal to full. Any combat style can damage them.",
					COMBAT_ITEMS
			),
			new Briefing(
					"Right-click chests to steal 5 cavern grubs and earn 100 Thieving XP each. Every player must use 30 cavern grubs on the trough to feed the scavenger and unlock the passage. Each of the 66 chests can be searched once per raid party.",
					"Items: None required; no key or lockpick is needed."
			),
			new Briefing(
					"Middle-floor Scavengers are optional supply enemies. Each drops one potion or three food and respawns after 30 seconds. Take the far passage whenever you are ready; killing them is not required to reach Olm.",
					COMBAT_ITEMS
			),
			new Briefing(
					"Destroy the Abyssal portal to finish the room. Protect the Lux grubs: right-click them with poppies to heal them before they become Vespine soldiers.",
					"Items: Combat gear recommended; poppies are optional for healing grubs. Killing Vespula alone does not clear the room."
			),
			new Briefing(
					"This is a rest stop. Resupply as needed, then take the far passage to the Tightrope guards.",
					"Items: None required. Keep a pickaxe for the upcoming Guardians room."
			),
			new Briefing(
					"Defeat the two Deathly Rangers and two Deathly Mages to unlock the far passage.",
					"Items: Combat gear and healing supplies recommended. No rope or grapple item is required."
			),
			new Briefing(
					"Hold a pickaxe in your main hand and attack both Guardians directly until they are defeated.",
					"Items: A pickaxe is required. Other weapons, spells and projectiles cannot damage Guardians."
			),
			new Briefing(
					"Defeat Vasa Nistirio to unlock the passage.",
					COMBAT_ITEMS
			),
			new Briefing(
					"Lower-floor Scavengers are optional supply enemies. Each drops one potion or three food and respawns after 30 seconds. Take the far passage whenever you are ready; killing them is not required to reach Olm.",
					COMBAT_ITEMS
			),
			new Briefing(
					"Defeat all three Skeletal Mystics to unlock the passage.",
					COMBAT_ITEMS
			),
			new Briefing(
					"Defeat the small Muttadile, then the large Muttadile it releases. Attack the meat tree to prevent them from healing.",
					"Items: Combat gear and healing supplies recommended. Your weapon can damage the meat tree; no axe is required."
			),
			new Briefing(
					"This is the final rest stop. Resupply, then cross the far portal to Great Olm.",
					"Items: None required here; prepare your combat gear and healing supplies for Olm."
			),
			new Briefing(
					"Weaken both hands, disable them together, then finish both before attacking Olm's head. After victory, right-click the Ancient chest for rewards and climb the reward-room steps to leave.",
					"Items: Combat gear and healing supplies recommended. Any combat style can damage Olm's hands and exposed head."
			)
	);

	private CoxRoomGuidance() {}

	/**
	 * List.get throws IndexOutOfBoundsException for stages outside 0 to 18, so callers that are
	 * not sure of the range can check against stageCount first.
	 */
	static Briefing forStage(int stage) {
		return ROOMS.get(stage);
	}

	/**
	 * Equals 19, one more than OLM_STAGE, so valid stages run from 0 to stageCount() minus 1.
	 */
	static int stageCount() {
		return ROOMS.size();
	}

	/**
	 * Immutable pair of display strings: objective says what clears or passes the room, and items
	 * says what to carry into it.
	 */
	record Briefing(String objective, String items) {}
}
